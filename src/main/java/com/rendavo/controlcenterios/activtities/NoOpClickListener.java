/*
 * A dialog click listener that does nothing on click; it ignores the activity it is given.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    NoOpClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

}

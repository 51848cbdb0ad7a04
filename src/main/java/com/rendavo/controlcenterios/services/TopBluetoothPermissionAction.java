package com.rendavo.controlcenterios.services;

/**
 * Stored by the Bluetooth tile when the BLUETOOTH permission is missing. Once PermissionActivity
 * reports the grant, the tap is repeated, so the BLUETOOTH_ADMIN check and the toggle follow.
 */
final class TopBluetoothPermissionAction implements TopMainService.PermissionGrantedCallback {
    private final TopMainService service;

    TopBluetoothPermissionAction(TopMainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.permissionCallback = null;
        service.bluetoothLayout.performClick();
    }
}

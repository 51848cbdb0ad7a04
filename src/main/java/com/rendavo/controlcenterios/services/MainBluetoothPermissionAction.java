package com.rendavo.controlcenterios.services;

/**
 * Stored by the Bluetooth tile when the BLUETOOTH permission is missing. Once it is granted, the
 * tile is tapped again, so the BLUETOOTH_ADMIN check and then the toggle follow.
 */
final class MainBluetoothPermissionAction implements MainService.PermissionCallback {
    private final MainService service;

    MainBluetoothPermissionAction(MainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.permissionCallback = null;
        service.bluetoothLayout.performClick();
    }
}

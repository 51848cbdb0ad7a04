package com.rendavo.controlcenterios.services;

/**
 * Stored by the Bluetooth tile when the BLUETOOTH_ADMIN permission is missing. Once it is granted,
 * the tile is flipped and Bluetooth is set to match, as a tap with both permissions does.
 */
final class TopBluetoothAdminPermissionAction implements TopMainService.PermissionGrantedCallback {
    private final TopMainService service;

    TopBluetoothAdminPermissionAction(TopMainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.bluetoothLayout.setSelected(!service.bluetoothLayout.isSelected());
        service.deviceHelper.setBluetoothEnabled(service.bluetoothLayout.isSelected());
        service.permissionCallback = null;
    }
}

package com.rendavo.controlcenterios.services;

/**
 * Stored by the flashlight tile when the CAMERA permission is missing. Once it is granted, the
 * torch is toggled as a tap with the permission does.
 */
final class MainFlashlightPermissionAction implements MainService.PermissionCallback {
    private final MainService service;

    MainFlashlightPermissionAction(MainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.toggleFlashlight();
    }
}

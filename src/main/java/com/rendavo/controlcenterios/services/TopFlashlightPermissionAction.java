package com.rendavo.controlcenterios.services;

/**
 * Stored by the flashlight tile when the camera permission is missing. Once it is granted, the
 * torch is toggled.
 */
final class TopFlashlightPermissionAction implements TopMainService.PermissionGrantedCallback {
    private final TopMainService service;

    TopFlashlightPermissionAction(TopMainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.permissionCallback = null;
        service.toggleFlashlight();
    }
}

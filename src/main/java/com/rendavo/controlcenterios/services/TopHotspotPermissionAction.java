package com.rendavo.controlcenterios.services;

/**
 * Stored by the hotspot tile when the location permission is missing. Once it is granted, the
 * hotspot is switched to the opposite of the tile's state, as a tap with the permission does.
 */
final class TopHotspotPermissionAction implements TopMainService.PermissionGrantedCallback {
    private final TopMainService service;

    TopHotspotPermissionAction(TopMainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.deviceHelper.setHotspot(!service.hotspotLayout.isSelected());
        service.permissionCallback = null;
    }
}

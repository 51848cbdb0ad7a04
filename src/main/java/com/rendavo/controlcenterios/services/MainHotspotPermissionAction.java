package com.rendavo.controlcenterios.services;

/**
 * Stored by the hotspot tile when ACCESS_COARSE_LOCATION is missing. Once it is granted, the
 * hotspot is switched to the opposite of the tile's state, as a tap with the permission does.
 */
final class MainHotspotPermissionAction implements MainService.PermissionCallback {
    private final MainService service;

    MainHotspotPermissionAction(MainService service) {
        this.service = service;
    }

    @Override
    public void onPermissionGranted() {
        service.deviceHelper.setHotspot(!service.hotspotLayout.isSelected());
        service.permissionCallback = null;
    }
}

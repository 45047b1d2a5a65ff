package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    public static final int ambientEnabled = 2130968627;

    public static final int cameraBearing = 2130968717;

    public static final int cameraMaxZoomPreference = 2130968736;

    public static final int cameraMinZoomPreference = 2130968737;

    public static final int cameraTargetLat = 2130968758;

    public static final int cameraTargetLng = 2130968759;

    public static final int cameraTilt = 2130968760;

    public static final int cameraZoom = 2130968776;

    public static final int latLngBoundsNorthEastLatitude = 2130969142;

    public static final int latLngBoundsNorthEastLongitude = 2130969143;

    public static final int latLngBoundsSouthWestLatitude = 2130969144;

    public static final int latLngBoundsSouthWestLongitude = 2130969145;

    public static final int liteMode = 2130969237;

    public static final int mapType = 2130969240;

    public static final int uiCompass = 2130969619;

    public static final int uiMapToolbar = 2130969620;

    public static final int uiRotateGestures = 2130969621;

    public static final int uiScrollGestures = 2130969622;

    public static final int uiScrollGesturesDuringRotateOrZoom = 2130969623;

    public static final int uiTiltGestures = 2130969624;

    public static final int uiZoomControls = 2130969625;

    public static final int uiZoomGestures = 2130969626;

    public static final int useViewLifecycle = 2130969629;

    public static final int zOrderOnTop = 2130969654;

    private attr() {}
  }

  public static final class id {
    public static final int hybrid = 2131297010;

    public static final int none = 2131297416;

    public static final int normal = 2131297417;

    public static final int satellite = 2131297748;

    public static final int terrain = 2131298243;

    private id() {}
  }

  public static final class styleable {
    public static final int MapAttrs_ambientEnabled = 0;

    public static final int MapAttrs_cameraBearing = 1;

    public static final int MapAttrs_cameraMaxZoomPreference = 2;

    public static final int MapAttrs_cameraMinZoomPreference = 3;

    public static final int MapAttrs_cameraTargetLat = 4;

    public static final int MapAttrs_cameraTargetLng = 5;

    public static final int MapAttrs_cameraTilt = 6;

    public static final int MapAttrs_cameraZoom = 7;

    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;

    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;

    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;

    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;

    public static final int MapAttrs_liteMode = 12;

    public static final int MapAttrs_mapType = 13;

    public static final int MapAttrs_uiCompass = 14;

    public static final int MapAttrs_uiMapToolbar = 15;

    public static final int MapAttrs_uiRotateGestures = 16;

    public static final int MapAttrs_uiScrollGestures = 17;

    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;

    public static final int MapAttrs_uiTiltGestures = 19;

    public static final int MapAttrs_uiZoomControls = 20;

    public static final int MapAttrs_uiZoomGestures = 21;

    public static final int MapAttrs_useViewLifecycle = 22;

    public static final int MapAttrs_zOrderOnTop = 23;

    public static final int[] MapAttrs = {
      2130968627, 2130968717, 2130968736, 2130968737,
      2130968758, 2130968759, 2130968760, 2130968776,
      2130969142, 2130969143, 2130969144, 2130969145,
      2130969237, 2130969240, 2130969619, 2130969620,
      2130969621, 2130969622, 2130969623, 2130969624,
      2130969625, 2130969626, 2130969629, 2130969654
    };

    private styleable() {}
  }
}

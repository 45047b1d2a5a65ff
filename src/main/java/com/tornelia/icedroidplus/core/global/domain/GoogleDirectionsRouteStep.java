/*
 * Plain holder that GoogleDirections.parseJson fills from one entry of a leg's steps array.
 */
package com.tornelia.icedroidplus.core.global.domain;

/**
 * One step of a route: the instruction (HTML), its distance and duration texts and its path as an
 * encoded polyline.
 */
public class GoogleDirectionsRouteStep {

    public String instructions;
    public String distance;
    public String duration;
    public String polyline;
}

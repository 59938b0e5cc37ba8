/*
 * Requests to zoom in or out, each answered with a boolean.
 */
package com.synera.api;

public interface IZoomListener {

	boolean zoomIn();

	boolean zoomOut();

}

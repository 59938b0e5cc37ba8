/*
 * Sets the render mode used when nothing animates, and requests one-off redraws.
 */
package com.synera.api;

public interface ISetRenderMode {

	void setRenderModeWhenNoAnimation(int renderMode, String reason);

	int getRenderModeWhenNoAnimation();

	void requestRenderOnce();

	void cancelUserFlink();

}

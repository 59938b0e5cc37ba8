/*
 * Asks for a redraw; Line calls it after each visible property change.
 */
package com.synera.api;

public interface IRequestRender {

	void requestRender();

}

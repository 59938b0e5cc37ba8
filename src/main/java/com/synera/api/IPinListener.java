/*
 * Callbacks for tapping, double-tapping and long-pressing pins, each returning a flag.
 */
package com.synera.api;

public interface IPinListener {

	boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin);

	boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin);

	boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin);

}

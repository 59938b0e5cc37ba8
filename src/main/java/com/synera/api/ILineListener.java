/*
 * Callbacks for taps on lines: each gets one chosen line and the other lines, and returns a flag.
 */
package com.synera.api;

public interface ILineListener {

	boolean onLineClick(Line bestChoosedLine, Line[] otherLine);

	boolean onLineLongClick(Line bestChoosedLine, Line[] otherLine);

	boolean onLineDoubleClick(Line bestChoosedLine, Line[] otherLine);

}

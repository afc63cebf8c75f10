/*
 * Declares a nested enum of four directions: left, right, up and down.
 */
package x.Studio.Kernel;

public class Gesture
{
	public enum Direction
	{
		Left, Right, Up, Down
	}
}

/*
 * The four turn values: none, right, over and left.
 */
package com.dravovio.eva.client.video;

public enum Turn {
	NONE, RIGHT, OVER, LEFT
}

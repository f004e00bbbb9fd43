package com.al.obvilix.model;

/**
 * The faces of the three dice, each 0 to 5.
 */
public class DiceResult {
	public int die1;
	public int die2;
	public int die3;

	public DiceResult(int die1, int die2, int die3) {
		this.die1 = die1;
		this.die2 = die2;
		this.die3 = die3;
	}
}

/*
 * Holds one gift-box post and draws it as a row, with its number and amount on the left and a
 * right-aligned mark that reads OK until the post is received and a dash after. receive() sets the
 * flag, adds amount to the MMain.offsets slot named by kind and writes the game data, so each call
 * adds the amount again.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Canvas;

/**
 * One post of the gift box (reply to request 10: four numbers per post). number is sent back as
 * num= with request 11; kind is the MMain.offsets slot the gift adds to (4 is gold), amount how
 * much; a non-zero state means the post was received before. Row index is 70 pixels apart, as
 * the touch test in MenuScreen.
 */
public class PostItem
{
	int number;
	int kind;
	int amount;
	boolean received;
	int index;

	public PostItem(int number, int kind, int amount, int state, int index)
	{
		this.number = number;
		this.kind = kind;
		this.amount = amount;
		this.received = state!=0;
		this.index = index;
	}

	public void draw(Canvas g)
	{
		// Rows step 70 pixels down from 75 above gridY: index 0 sits at gridY-75 and index 2 at
		// gridY+65.
		int y = GameView.gridY-75+70*index;
		DrawUtils.setScaledTextSize(24);
		DrawUtils.drawTextAligned(g, GameView.gridX-220, y, "No."+number+"   x "+amount, -13232628, 0);
		DrawUtils.drawTextAligned(g, GameView.gridX+280, y, received?"-":"OK", received?-9211021:-11260640, 2);
	}

	/**
	 * Called when the server confirmed request 11: the gift is added and saved.
	 */
	public void receive()
	{
		received = true;
		MMain.offsets[kind] += amount;
		GameView.writeGameData(true);
	}
}

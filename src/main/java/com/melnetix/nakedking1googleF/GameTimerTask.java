/*
 * Timer task that runs one game tick per firing: `view.onUpdate()`, then `view.runFrame()`, both
 * on the Timer's thread.
 */
package com.melnetix.nakedking1googleF;

import java.util.TimerTask;

class GameTimerTask extends TimerTask
{
	final GameView view;
	
	GameTimerTask(GameView view){
		this.view=view;
	}
	@Override
	public void run() {
	view.onUpdate();
    view.runFrame();
	}
}

package com.melnetix.nakedking1googleF;

import java.util.TimerTask;

class GameTimerTask extends TimerTask
{
	final GameView outer;
	
	GameTimerTask(GameView test){
		outer=test;
	}
	@Override
	public void run() {
	// onUpdate runs before runFrame on every tick, on the Timer thread.
	outer.onUpdate();
    outer.runFrame();
	}
}

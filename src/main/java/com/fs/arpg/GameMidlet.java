/*
 * MIDlet entry point: the constructor publishes the display, this MIDlet and a new GameCanvas
 * through static GameData fields and pushes the intro layer; startApp shows the canvas only when
 * it is not already current, and pauseApp forwards to the canvas.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameData;

public class GameMidlet extends MIDlet {
    private GameCanvas gameScreen;
    private Display display = Display.getDisplay(this);

    public GameMidlet() {
        GameData.display = this.display;
        GameData.midlet = this;
        this.gameScreen = new GameCanvas();
        GameData.canvas = this.gameScreen;
        GameCanvas.pushIntroLayer(); 
    }

    public void startApp() {
        if (this.gameScreen != this.display.getCurrent()) {
            this.display.setCurrent(this.gameScreen);
        }
    }

    public void pauseApp() {
         this.gameScreen.pause();
    }

    public void destroyApp(boolean unconditional) {
    }
}

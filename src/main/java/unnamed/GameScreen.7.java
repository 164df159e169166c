/*
 * Draws each frame of the 320x240 game screen and runs several timed overlays on it: a game over
 * caption, a full-screen typewriter text, a scrolling coloured text, a tabbed help and options
 * overlay, and the map scene with its HUD. paintQuests picks one of these modes per frame from
 * flags that the public show methods set, checking them in a fixed priority order. Transitions
 * move by a fixed step on every paint, so their length is counted in frames. When one finishes,
 * the code calls menu.onEvent(0, null) or menu.resume() to give control back to the script player.
 * The typed-text routines share scrollPos, scrollLen, blinkCounter and fadeColor2, so starting one
 * typed text restarts the reveal of any other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable
{
    private Image backImage;

    private Actor battleCursor;

    private Actor fallbackSprite;

    public Controller controller;

    private int counter;

    /** Camera position passed to the map layers */
    public int camX;

    public int camY;

    /**
     * Together with active, makes paintQuests draw only the game over caption; while set it also
     * hides the info captions.
     */
    private boolean gameOver;

    private boolean active;

    /** Text shown centred on the game over screen */
    private char[] titleText2;

    private char[] promptText;

    private char[] hintText;

    private char[] statusText;

    private Actor currentMenu;

    public Actor playerSprite;

    /** Fade transition pending */
    private boolean fading;

    /** Frame drawn behind the fade overlay */
    private Image fadeFrame;

    /** Length of the fade transition in frames */
    private int bannerHeight = 34;

    private int stepCount = 15;

    private boolean canvasReady;

    public Actor cursorSprite;

    private int targetX;

    public long startTime;

    public TextLayout layout;

    /** Suppresses the map message layer while set */
    public boolean dialogOpen;

    /** Caption drawn above the progress bar */
    public char[] titleText;

    /** Colour runs of the scrolling text: start in the low 16 bits, length in the high bits */
    public int[] lineOffsets;

    /** Colour of each run in lineOffsets */
    public int[] lineColors;

    public short statusCode;

    private int hudAnim = 0;

    private int itemX;

    private int itemY;

    /** Script player notified of finished transitions */
    public ScriptPlayer menu;

    /**
     * Font used for wrapped, aligned and centred text; drawTypedText uses the static BitmapFont
     * and BitmapFont2 helpers instead.
     */
    private BitmapFont fontRenderer;

    public boolean ready;

    private int cursorX;

    private int cursorY;

    private int pageIndex;

    private int screenWidth = 320;

    private int viewHeight = 198;

    private int radius;

    private int selectionIndex = -1;

    public boolean closeActive;

    private boolean paused;

    private int accumulator;

    public boolean showMenu;

    /**
     * Only selection[0] is read here, as the unit whose health bar drawProgressBar shows.
     */
    private ItemManager dataStore;

    /** Frames elapsed in the fade transition */
    private int backgroundColor;

    private boolean redrawEnabled;

    private boolean toolbarVisible;

    /**
     * While busy, it is rendered before messageBox, so an active message box always appears on top
     * of it.
     */
    private ShopScreen dialogBox;

    public DialogScreen messageBox;

    /** Scrolling text screen active */
    public boolean clearingText;

    /** Characters of the scrolling text */
    public char[] textChars;

    /** Number of characters on each line of the scrolling text */
    public int[] lineBreaks;

    /** Scroll offset of the scrolling text in pixels */
    public int pageScroll;

    /** Letterbox banner shown */
    public boolean bannerVisible;

    /** Banner state: 0 = opening, 1 = open, 2 = closing */
    private int bannerState;

    /** Current height of each banner bar */
    private int bannerOffset2;

    /**
     * Makes the full-screen typed fadeText take over the frame ahead of every mode except game
     * over.
     */
    private boolean fadingOut;

    private char[] fadeText;

    /**
     * Background colour that fills the whole screen behind fadeText.
     */
    private int fadeColor;

    /**
     * Text colour used by drawTypedText for every typed text; drawMessage2 sets it to yellow on
     * each frame it draws.
     */
    private int fadeColor2;

    /** First character of the typed text */
    private int scrollPos;

    /** Number of characters of the typed text shown so far */
    private int scrollLen;

    /** Frames since the typed text last advanced */
    private int blinkCounter;

    private boolean fadeReversing;

    /**
     * Handed to the font renderer through lineCount before fadeText is drawn; it counts down by 25
     * per frame only while fadeReversing is set.
     */
    private int fadeAlpha;

    private char[] infoText;

    private char[] infoLabel;

    private boolean photoActive;

    /**
     * Shows the typed menuChars message; set by showMessage and cleared by hideMessage.
     */
    private boolean flagS;

    private char[] menuChars;

    /** Image drawn on the banner bars */
    private Image backdropImage;

    private Image cursorImage;

    private Image iconAk;

    /**
     * Gates the white selection frame and the cursor image on the option rows and in the message
     * box.
     */
    public boolean redraw;

    /**
     * Selects which help panel paintQuests draws while showHelp is set; 6 opens the options pages
     * chosen by scrollPos2.
     */
    public int viewMode;

    private int[] listValues;

    public boolean showHelp;

    /**
     * labelOff to labelMax are the captions for choice values 0 to 4; any other value leaves the
     * row caption null.
     */
    private char[] labelOff;

    private char[] labelLow;

    private char[] labelMid;

    private char[] labelHigh;

    private char[] labelMax;

    /**
     * One entry per option row, each a level from 0 to 4 that picks the row caption.
     */
    private int[] choices;

    /**
     * Row index that gets the selection frame and cursor.
     */
    private int choiceIndex;

    public int scrollPos2;

    public int animFrame;

    private boolean animating3;

    private char[] creditsText;

    /**
     * Cycles 0 to 3, one step per frame, while animating3 is set.
     */
    private int creditsLine;

    private char[] creditsBody;

    /**
     * Vertical scroll offset of creditsBody inside its clipped window.
     */
    private int scrollY2;

    /**
     * Pixel height that drawWrapped returns for creditsBody, recomputed on every frame and used to
     * size the scroll bar.
     */
    private int scrollHeight;

    /** Last reached step of the help overlay painting, reported on failure */
    public static int debugCode = 0;

    /**
     * Replaces the whole map scene with paintInventory and the dialogs, ending the frame early.
     */
    private boolean endingActive;

    /**
     * Picks one drawing mode per frame, in priority order: game over, typed fade text, second half
     * of the fade, scrolling text, help overlay, ending, and finally the full map scene.
     */
    private void paintQuests( Graphics g )
    {
        if ( gameOver && active )
        {

            g.setColor( 0x0 );

            g.fillRect( 0, 0, 320, 240 );
            g.setColor( 0xFFFFFF );

            char[] caption = titleText2;
            int width3 = 280;
            // Centres the wrapped caption on the vertical midpoint 120; a caption 42 px tall
            // starts at 120 - 21 = 99.
            int ypos = 120 - ( fontRenderer.measureHeight( caption, width3 ) >> 1 );

            fontRenderer.drawWrapped( g, caption, 20, ypos, width3 );

            fontRenderer.drawAligned( g, "V\u1ec1 menu ch\u00ednh", 320, 240, Graphics.RIGHT | Graphics.BOTTOM );

        }
        else if ( fadingOut )
        {

            // Same steps as drawFadeText, written inline.
            ImageUtil.fillBackground( g, fadeColor );

            g.setColor( fadeColor2 );

            fontRenderer.lineCount = fadeAlpha;

            drawTypedText( g, fadeText, 2, 0 );

            fontRenderer.release();

            // Counting down from 255 by 25 takes 11 frames to drop below zero (5 - 25 = -20). The
            // state is then reset for the next use and the script player is notified.
            if ( fadeReversing )
            {
                fadeAlpha -= 25;
                if ( fadeAlpha < 0 )
                {
                    fadeReversing = false;
                    fadeAlpha = 255;

                    fadingOut = false;

                    menu.onEvent( 0, null );
                }
            }

        }
        else if ( fading && backgroundColor > ( bannerHeight >> 1 ) )
        {

            // Reached only after the counter passes half of bannerHeight (34 >> 1 = 17). From then
            // on the scene is no longer painted and the frozen fadeFrame stands in behind the
            // overlay; the first half is handled near the end of this method.
            backgroundColor++;

            g.setColor( 0 );

            if ( fadeFrame != null )
            {

                g.drawImage( fadeFrame, 0, 0, 0 );
            }

            drawFadeOverlay( g );

        }
        else
        {

            // Scrolling text: textChars is laid out from lineBreaks and coloured from lineOffsets,
            // starting pageScroll pixels higher on each frame.
            if ( clearingText )
            {

                ImageUtil.fillBackground( g, 0 );

                // Clips to the 280x200 text window so lines scrolled above or below it are hidden.
                g.setClip( 20, 20, 280, 200 );

                int x4 = 20;
                int y4 = 20 - pageScroll;

                int curLineWidth = 0;
                // Unpacks the first colour run; 0x00050003 means the run starts at character 3 and
                // covers 5 characters (3 to 7).
                int colorRun = lineOffsets[0];
                int lineColorChange = colorRun & 0xFFFF;
                int lineColorCount = colorRun >> 0x10;
                int colorIndex = 0;
                int textLength = textChars.length;
                int charIdx = 0;
                int lineBreakIndex2 = 0;
                int lineCharLimit2 = lineBreaks[0];
                int charsOnCurrentLine2 = 0;
                
                while ( charIdx < textLength )
                {
                    // A zero entry in lineBreaks stands for an empty line, so each one adds 14 px
                    // before the next character is drawn.
                    while ( lineCharLimit2 == 0 )
                    {
                        y4 += 14;
                        x4 = 20;
                        lineBreakIndex2++;
                        lineCharLimit2 = lineBreaks[lineBreakIndex2];
                    }
                    // Colour switches on at the first character of the current run; characters
                    // outside runs are drawn in the white set when the previous run ended.
                    if ( charIdx == lineColorChange )
                    {
                        g.setColor( lineColors[colorIndex] );
                    }
                    char charCode = textChars[charIdx];
                    int cw = BitmapFont.charWidth( charCode );
                    // Wraps inside a logical line once the glyphs would pass 280 px; the character
                    // that overflows starts the new row.
                    if ( curLineWidth + cw > 280 )
                    {
                        curLineWidth = cw;
                        x4 = 20;
                        y4 += 14;
                    }
                    else
                    {
                        curLineWidth += cw;
                    }
                    BitmapFont.drawGlyphAt( g, charCode, x4, y4 );
                    x4 += cw;
                    charIdx++;
                    if ( charIdx >= textLength )
                    {
                        break;
                    }
                    // One past the run end, the next packed run is loaded and the colour returns
                    // to white. lineOffsets therefore needs an entry after the last coloured run
                    // if text follows it.
                    if ( charIdx == lineColorChange + lineColorCount )
                    {
                        colorIndex++;
                        colorRun = lineOffsets[colorIndex];
                        lineColorChange = colorRun & 0xFFFF;
                        lineColorCount = colorRun >> 0x10;
                        g.setColor( 0xFFFFFF );
                    }
                    // Ends a logical line after exactly lineBreaks[i] characters and resets the
                    // width used for wrapping.
                    charsOnCurrentLine2++;
                    if ( charsOnCurrentLine2 == lineCharLimit2 )
                    {
                        charsOnCurrentLine2 = 0;
                        lineCharLimit2 = lineBreaks[++lineBreakIndex2];
                        curLineWidth = 0;
                        x4 = 20;
                        y4 += 14;
                    }
                }
                // Total laid-out height, measured from the unscrolled top at y = 20.
                int scrollableHeight = y4 - ( 20 - pageScroll );
                // Scrolls 3 px per frame, so 280 px of text takes 94 frames before scrolling stops
                // and the script player resumes.
                pageScroll += 3;
                if ( pageScroll >= scrollableHeight )
                {
                    clearingText = false;
                    pageScroll = 0;
                    menu.resume();
                }
                // Restores the full-screen clip so the corner caption is not cut off by the text
                // window.
                g.setClip( 0, 0, 320, 240 );
                g.setColor( 0xFFFFFF );

                fontRenderer.drawAligned( g, "B\u1ecf qua", 320, 240, Graphics.RIGHT | Graphics.BOTTOM );

            }
            else if ( showHelp )
            {

                // Help overlay: the row of viewMode tabs, then the panel for viewMode, then any
                // shop and message dialogs on top.
                drawSkillRow( g, listValues, viewMode );

                switch ( viewMode )
                {
                    case 0:
                        {
                            drawStatusPanel( g );
                            break;
                        }
                    case 1:
                        {
                            // Any exception from the inventory panel is ignored, so that panel is
                            // simply left unfinished for this frame.
                            try
                            {
                                drawInventory( g );
                            }
                            catch ( Exception e )
                            {
                            }
                            break;
                        }
                    case 2:
                        {
                            drawInventory2( g );
                            break;
                        }
                    case 0x03:
                        {

                            paintTutorial( g );
                            break;
                        }
                    case 0x04:
                        {

                            paintSkills( g );
                            break;
                        }
                    case 0x05:
                        {

                            drawMinimap( g );
                            break;
                        }
                    case 0x06:
                        {

                            // Options pages: 0 is the list of levels, 1 and 2 show the message box
                            // dialog, 3 shows level bars and 4 shows a scrolling text.
                            switch ( scrollPos2 )
                            {
                                case 0:
                                    {
                                        int char_black = 0x3A3E41;

                                        int y5 = 40;
                                        int _hakh = iconAk.getHeight();
                                        int _hakw = iconAk.getWidth();
                                        int iconX = 223 - _hakw;

                                        // Rows start at y 40 and are 37 px apart, each a 120x28
                                        // frame.
                                        int i2 = choices.length;

                                        for ( int i3 = 0; i3 < i2; i3++ )
                                        {
                                            g.setColor( char_black );
                                            g.drawRect( 100, y5, 120, 28 );

                                            // Draw icon

                                            int iconY = ( y5 + 28 - _hakh ) + 2;

                                            // The icon sits at the frame's left edge and is drawn
                                            // again at 223 minus its width, through
                                            // drawImageRegion with transform value 2.
                                            g.drawImage( iconAk, 98, iconY, 0 );
                                            ImageUtil.drawImageRegion( g, iconAk, 0, 0, _hakw, _hakh, 0x02, iconX, iconY, 0 );

                                            // Cursor
                                            if ( i3 == choiceIndex && redraw )
                                            {

                                                // The white inner frame and the cursor image mark
                                                // the selected row, and appear only on frames where
                                                // redraw is true.
                                                g.setColor( 0xFFFFFF );
                                                g.drawRect( 105, y5 + 5, 110, 18 );

                                                g.drawImage( cursorImage, 208, y5 + 16, 0 );

                                            }

                                            // text

                                            g.setColor( 0xF2EAC5 );

                                            char[] caption = null;

                                            switch ( choices[i3] )
                                            {
                                                case 0x00:
                                                    {
                                                        caption = labelOff;
                                                        break;
                                                    }
                                                case 0x01:
                                                    {
                                                        caption = labelLow;
                                                        break;
                                                    }
                                                case 0x02:
                                                    {
                                                        caption = labelMid;
                                                        break;
                                                    }
                                                case 0x03:
                                                    {
                                                        caption = labelHigh;
                                                        break;
                                                    }
                                                case 0x04:
                                                    {
                                                        caption = labelMax;
                                                        break;
                                                    }
                                            }

                                            // ypos here holds the caption width; a 60 px caption
                                            // is drawn at x = (320 - 60) >> 1 = 130.
                                            int ypos = fontRenderer.measureWidth( caption );

                                            fontRenderer.drawText( g, caption, ( 320 - ypos ) >> 1, y5 + 9 );

                                            y5 += 37;
                                        }

                                        drawFooter( g, true, true );

                                        break;
                                    }
                                case 0x01:
                                case 0x02:
                                    {
                                        messageBox.paintDialog( g, animFrame, cursorImage, redraw );


                                        if ( animating3 )
                                        {

                                            DialogScreen.drawFrame( g, 110, 120, 100, 22 );

                                            g.setColor( 0x403744 );

                                            // The count passed runs from creditsText.length - 3 up
                                            // to length, growing by one per frame and wrapping
                                            // after four frames.
                                            fontRenderer.drawCentered( g, creditsText, ( 0 ), ( ( creditsText.length - 0x03 ) + creditsLine ), 160, 124 );

                                            creditsLine++;
                                            if ( creditsLine >= 0x04 )
                                            {
                                                creditsLine = 0;
                                            }
                                        }

                                        drawFooter( g, true, true );

                                        break;
                                    }
                                case 0x03:
                                    {

                                        messageBox.paintLevelBars( g, 0xFFFFFF );

                                        drawFooter( g, false, true );

                                        break;
                                    }
                                case 0x04:
                                    {

                                        // A 280x160 window at y 50 clips creditsBody while it
                                        // scrolls up by scrollY2.
                                        g.setClip( 20, 50, 280, 160 );

                                        g.setColor( 0xFFFFFF );

                                        scrollHeight = fontRenderer.drawWrapped( g, creditsBody, 20, 50 - scrollY2, 280 );

                                        g.setClip( 0, 0, 320, 240 );

                                        // Scroll range is the text height minus 28.
                                        drawScrollBar( g, 310, 50, 160, scrollY2, scrollHeight - 28 );

                                        drawFooter( g, false, true );

                                        break;
                                    }
                            }
                            break;
                        }
                }

                // debugCode records the last step reached, so a failure in the dialog painting
                // surfaces as a RuntimeException naming that step.
                try
                {

                    if ( messageBox.isActive() && !dialogBox.isBusy() )
                    {
                        debugCode = 99;
                        messageBox.paint( g );
                    }
                    debugCode = 10000;
                    if ( dialogBox.isBusy() )
                    {
                        debugCode = 10001;
                        dialogBox.render( g );
                        debugCode = 10002;
                        if ( messageBox.isActive() )
                        {
                            debugCode = 10003;
                            messageBox.paint( g );
                            debugCode = 10004;
                        }
                        debugCode = 10005;
                    }
                    else
                    {
                        debugCode = 10006;
                    }

                }
                catch ( Exception e )
                {
                    throw new RuntimeException( "debug=" + debugCode );

                }

            }
            else
            {

                // The ending view skips the map and HUD entirely and returns before the fade and
                // tick handling below.
                if ( endingActive )
                {

                    paintInventory( g );

                    if ( messageBox.isActive() )
                    {
                        messageBox.paint( g );
                    }
                    if ( dialogBox.isBusy() )
                    {
                        dialogBox.render( g );
                    }
                    return;
                }

                shakeScreen2( g );

                shakeScreen( g );

                // The map layers are drawn 42 px lower, below the top HUD area; the translation is
                // undone after drawScene.
                g.translate( 0, 42 );

                drawBackground( g, camX, camY );

                System.currentTimeMillis();

                // Layer order from back to front: background, nextMenu, events, previousMenu,
                // flash, sprites, soundPlayer, currentMenu, then the overlays drawn at camX and
                // camY.
                GameData.nextMenu.draw( g, camX, camY );

                drawEvents( g );

                GameData.previousMenu.draw( g, camX, camY );

                drawFlash2( g );

                drawSprites( g );

                GameData.soundPlayer.draw( g, camX, camY );

                GameData.currentMenu.draw( g, camX, camY );

                drawCurrent( g );

                drawArrows( g );

                drawIntro( g );

                drawShake( g );

                drawDialogue( g );

                if ( !dialogOpen )
                {
                    drawMessage( g );
                }

                drawMap( g );

                drawScene( g );

                g.translate( 0, -42 );
                g.setClip( 0, 0, 320, 240 );

                // drawScreen is skipped only while the letterbox banner is fully open (state 1).
                if ( !bannerVisible || bannerState != 1 )
                {
                    drawScreen( g );
                }

                drawMessages( g );

                drawPopup( g );

                // Resets the translation to the origin whatever earlier draw calls left behind, so
                // the HUD below uses screen coordinates.
                g.translate( -g.getTranslateX(), -g.getTranslateY() );

                drawMessage2( g );

                g.setClip( 0, 0, 320, 240 );

                drawSlots2( g );

                drawBanner( g );

                drawMenu( g );

                drawTriangles( g );

                if ( GameData.screen == null || ( !gameOver && GameData.screen != null && GameData.screen.isActive() ) )
                {
                    drawCaptions( g, infoText, infoLabel );
                }

                drawProgressBar( g );

                drawFlash( g );

                drawFooter2( g );

                drawBackdrop( g );

                // With the shop busy, the message box is drawn after it so it stays on top; the
                // fade and tick counting wait until the shop is no longer busy.
                if ( dialogBox.isBusy() )
                {
                    dialogBox.render( g );

                    if ( messageBox.isActive() )
                    {
                        messageBox.paint( g );
                    }
                }
                else
                {

                    if ( messageBox.isActive() )
                    {
                        messageBox.paint( g );
                    }

                    // First half of the fade: the counter climbs to 17 (bannerHeight >> 1) while
                    // the overlay is drawn over the live scene. Past 17, the branch near the top
                    // of this method takes over.
                    if ( fading && backgroundColor <= ( bannerHeight >> 1 ) )
                    {
                        backgroundColor++;

                        drawFadeOverlay( g );

                    }
                    else
                    {

                        paintProgressBar( g );

                        // GameCanvas.tickCount only advances on frames with no busy shop and no
                        // first-half fade.
                        GameCanvas.tickCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Draws the health bar of selection[0] with titleText above it; nothing is drawn when that
     * unit is null or its healthVisible is false.
     */
    private void drawProgressBar(Graphics g) {
    if (GameData.screen == null || GameData.screen.isActive()) {
        Unit hero;
        if ((hero = dataStore.selection[0]) != null && hero.healthVisible) {

            g.setColor(0);
            g.fillRect(28, 207, 264, 11);

            g.setColor(0x5B247F);
            g.fillRect(29, 209, 262, 7);

            g.setColor(0xEA1F00);
            // The fill is scaled to 260 px, so healthPercent 50 gives 50 * 260 / 100 = 130 px.
            g.fillRect(30, 210, hero.healthPercent * 260 / 100, 5);

            g.setColor(0xFFFFFF);
            g.fillRect(28, 207, 264, 1);
            BitmapFont.getInstance().drawOutlined(g, titleText, 30, 190, 0xEA1F00, 0);
            
        }
    }
}
    
    /**
     * Starts a new typed message from its first character. scrollPos and scrollLen are shared with
     * the fade text, so any reveal in progress restarts.
     */
    public final void showMessage(char[] infoLabel )
    {
        flagS = true;
        menuChars = infoLabel;
        scrollPos = 0;
        scrollLen = 0;
    }
    
    /**
     * Draws menuChars typed at one character every 5 frames, lifted 30 px above centre.
     */
    private void drawMessage2( Graphics g )
    {
        if ( flagS == false )
        {
            return;

        }

        fadeColor2 = 0xFFFF00;
        drawTypedText( g, menuChars, 5, 30 );
    }
    
    /**
     * Stops the typed message and drops its text.
     */
    private void hideMessage()
    {
        flagS = false;
        menuChars = null;
    
    }
        
    /**
     * Starts the full-screen typed text at full fadeAlpha with its reveal at the first character;
     * from the next paint, paintQuests shows it ahead of the scene.
     */
    public final void showFadeText( char[] text, int bgColor, int textColor )
    {
        fadingOut = true;
        fadeText = text;
        fadeColor = bgColor;
        fadeColor2 = textColor;
        scrollPos = 0;
        scrollLen = 0;
        fadeAlpha = 255;
        fadeReversing = false;

    }
    
    /**
     * Paints one frame of the fade text and, once fadeReversing is set, counts fadeAlpha down
     * until the script player is notified.
     */
    private void drawFadeText( Graphics g )
    {

        ImageUtil.fillBackground( g, fadeColor );

        g.setColor( fadeColor2 );

        fontRenderer.lineCount = fadeAlpha;

        drawTypedText( g, fadeText, 2, 0 );

        fontRenderer.release();

        if ( fadeReversing )
        {
            fadeAlpha -= 25;
            if ( fadeAlpha < 0 )
            {
                fadeReversing = false;
                fadeAlpha = 255;

                fadingOut = false;

                menu.onEvent( 0, null );
            }
        }
    }
    
    /**
     * Draws the text typewriter style, vertically centred; '&' breaks a line and '$' ends the text.
     * Every 'speed' frames one more character is revealed.
     */
    private void drawTypedText( Graphics g, char[] text, int speed, int yShift )
    {

        // The first pass measures the height from scrollPos up to '$', with 14 px per line and
        // wraps at 280 px by BitmapFont widths.
        int textHeight = 14;
        int lineWidth = 0;
        int charIdx = scrollPos;
        int length = text.length;

        for ( ; charIdx < length; charIdx++ )
        {
            char ch = text[charIdx];
            if ( ch == '&' )
            {
                textHeight += 14;
            }
            else
            {
                if ( ch == '$' )
                {
                    break;
                }
                int cw = BitmapFont.charWidth( ch );
                if ( lineWidth + cw > 280 )
                {
                    textHeight += 14;
                    lineWidth = cw;
                }
                else
                {
                    lineWidth += cw;
                }
            }
        }
        // Two measured lines (28 px) give top = (240 - 28) >> 1 = 106.
        int top = ( 240 - textHeight ) >> 1;
        int xPos = 20;
        int yPos = top - yShift;
        // A space that would cross 315 - probeWidth wraps early, which keeps a word from starting
        // right at the edge.
        int maxVisible = 315 - BitmapFont2.probeWidth;
        // Early wrapping at spaces is turned off for the last six revealed characters.
        int maxIndex = scrollLen - 6;
        // Draws characters scrollPos through scrollPos + scrollLen inclusive, so one character
        // shows even when scrollLen is 0. Lines advance 19 px, while the measuring pass used 14
        // px.
        for ( int u = 0; u <= scrollLen; u++ )
        {
            char ch = text[u + scrollPos];
            if ( ch == '&' )
            {
                xPos = 20;
                yPos += 19;
            }
            else if ( ch != '$' )
            {
                int cw = BitmapFont2.charWidth( ch );
                int nextStep = xPos + cw;
                // wrap at the right edge, or at a space near it unless the text is nearly done
                if ( nextStep > 315 || ch == ' ' && nextStep > maxVisible && u < maxIndex )
                {
                    xPos = 20;
                    yPos += 19;
                    // A space that causes a wrap is not drawn, so the new line does not start with
                    // a blank.
                    if ( ch == ' ' )
                    {
                        continue;
                    }
                    nextStep = cw;
                }
                BitmapFont2.drawCharShadow( g, ch, xPos, yPos, fadeColor2, 0 );
                xPos = nextStep;
            }
        }
        // Reveal pacing: a new character appears only when blinkCounter reaches speed, so speed 2
        // reveals one every other frame.
        blinkCounter++;
        if ( blinkCounter < speed )
        {
            return;
        }
        blinkCounter = 0;
        // The reveal stops at the second-to-last character of the array or at a '$'.
        int pos = scrollPos + scrollLen;
        if ( pos >= ( text.length - 1 ) )
        {
            return;
        }
        if ( text[pos] == '$' )
        {
            return;

        }
        // Skips '&' breaks after the next character, so a line break is revealed together with the
        // character that follows it. With scrollPos 0, scrollLen 3 and text[4] == '&', scrollLen
        // becomes 5.
        int firstIdx = pos + 1;
        char firstCh;
        for ( firstCh = text[firstIdx]; firstCh == '&'; firstCh = text[firstIdx] )
        {
            firstIdx++;
            if ( firstIdx >= text.length )
            {
                break;
            }
        }
        int i8 = firstIdx - scrollPos;
        scrollLen = i8;
    }
    
    /**
     * Starts the letterbox bars opening from zero height; drawBanner grows them on each frame.
     */
    public final void showBanner()
    {
        bannerVisible = true;
        bannerState = 0;
        bannerOffset2 = 0;
    }

    /**
     * Switches the banner to closing; drawBanner shrinks the bars and hides them when they reach
     * zero.
     */
    public final void closeDialog()
    {
        bannerState = 2;
    }
    
    /**
     * Draws the top and bottom letterbox bars with backdropImage on their inner edges, then moves
     * them by one 2 px step.
     */
    private void drawBanner( Graphics g )
    {
        if ( !bannerVisible )
        {
            return;
        }
        // Nothing is drawn at height zero, so the first opening frame and the last closing frame
        // are empty.
        if ( bannerOffset2 > 0 )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, 320, bannerOffset2 );
            g.fillRect( 0, 240 - bannerOffset2, 320, bannerOffset2 );

            g.drawImage( backdropImage, 0, bannerOffset2, 0 );
            // The copy on the bottom bar goes through drawImageRegion with transform value 3 and
            // anchor 36, which equals Graphics.BOTTOM | Graphics.LEFT, so it hangs above the bar's
            // top edge.
            ImageUtil.drawImageRegion( g, backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), 3, 0, 240 - bannerOffset2, 36 );

        }

        // Opening grows 2 px per frame to 34, which takes 17 frames; the height is then pinned to
        // 34 and the script player notified once.
        if ( bannerState == 0 )
        {
            if ( bannerOffset2 < 34 )
            {
                bannerOffset2 += 2;
            }
            if ( bannerOffset2 >= 34 )
            {
                bannerOffset2 = 34;
                bannerState = 1;
                menu.onEvent( 0, null );
            }
        }
        else if ( bannerState == 2 )
        {
            // Closing shrinks 2 px per frame; at zero the banner is hidden and the script player
            // is notified.
            bannerOffset2 -= 2;
            if ( bannerOffset2 <= 0 )
            {
                bannerOffset2 = 0;
                bannerVisible = false;

                menu.onEvent( 0, null );
            }
        }
    }
}

/*
 * Simulates and draws the launched player figure. update moves a 16.16 fixed-point position under
 * friction and gravity, bounces it off the stage ground and ends the run once a bounce is weak,
 * while paint draws either the sprite or one of several starburst message layouts. Power and spin
 * are the launch values: the add methods and applyAction raise or cut them and then rebuild velX
 * and velY from them, while bounces and each update convert velocity back. Falling and message
 * mode are scripted sequences that take over update until they switch themselves off. loadSprites
 * must run before an active paint or update, since both read current.
 */
import javax.microedition.lcdui.Graphics;

public final class Catapult {

    private Main game;
    private CatapultScene stage;

    public SpriteSheet current;
    public SpriteSheet normalSprite;
    public SpriteSheet throwSprite;
    /**
     * Drawn near screen centre instead of the figure while the figure is entirely above the top
     * edge.
     */
    private SpriteSheet arrowSprite;

    public int designWidth = 600;
    public int designHeight = 600;
    /**
     * The constructor sets each factor to 600 divided by a tenth of the design size, e.g. 10 for a
     * 600 design, and every power or spin gain is divided by it.
     */
    public int scaleX = 1;
    public int scaleY = 1;

    public boolean falling;
    public int fallTimer;
    public boolean messageMode;
    public boolean boosted;
    /**
     * Accumulates stage.frameDelta and serves as the clock for several things: swing frames flip
     * past 256, a boost expires past 86016, and falling and message mode time their steps with it.
     * setFalling, setReversed, setBoosted, setMessageMode and startSwing all reset it, so starting
     * one mode restarts the others' timing.
     */
    private int animTimer;
    public int messageX;
    public int messageY;
    public boolean swinging = false;
    public boolean held = false;
    public boolean stunned;
    public boolean reversed;
    public String messageText;
    public boolean finished;
    public boolean retry;
    /**
     * Column index into current; the walk cycle runs 0 to 5 and the swing toggles 2 and 3.
     */
    public int frame;
    /**
     * Row index passed along with frame; falling and reversed use row 1.
     */
    public int facing;
    public int frameTimer;
    public int posX;
    public int posY;
    /**
     * Pixel position before the latest move; hitsTarget sweeps from it, and the carry mode in
     * Character scores posX minus prevX.
     */
    public int prevX;
    public int prevY;
    /**
     * Position in 16.16 fixed point; update recomputes posX and posY from it with toPixel, so
     * pixel-only edits are lost on the next conversion.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Fixed-point velocity per update, where 65536 is one pixel; velY is negative when moving up.
     */
    public int velX;
    public int velY;
    /**
     * Horizontal launch strength, capped at designWidth by the add methods; spin is the vertical
     * counterpart, capped at designHeight.
     */
    public int power;
    public int spin;
    /**
     * 16 fractional bits, so a fixed value of 65536 is one pixel.
     */
    private int shiftBits = 16;
    /**
     * Added to velY on each non-dive update, about 0.87 pixel per update squared.
     */
    private int gravity = 57000;
    private int friction = 3000;
    public boolean diving;
    public boolean active;

    public Catapult(Main game, CatapultScene stage) {
        this.game = game;
        this.stage = stage;
        // Friction scales with the design width
        this.friction = 5 * game.designWidth;
        // Scale from design width/height to 600 base
        this.designWidth = game.designWidth;
        this.designHeight = game.designHeight;
        // Integer division: a design width of 600 gives 600 / 60 = 10, and scaleY works the same
        // way.
        this.scaleX = 600 / (designWidth / 10);
        this.scaleY = 600 / (designHeight / 10);
        active = false;
        frame = 0;
        facing = 0;
        frameTimer = 0;
        diving = false;
        finished = false;
    }

    public final void loadSprites() {
        // The normal sheet is loaded as 6 by 2, which matches the six-frame walk cycle in update
        // and the two rows used by facing and the boost overlay.
        normalSprite = game.imageLoader.loadSpriteSheet(new StringBuffer().append("/spritesize/").append(Main.spriteSizeDir).append("/peter_set1.png").toString(), 6, 2, SpriteSheet.NORMAL);
        throwSprite = game.imageLoader.loadSpriteSheet(new StringBuffer().append("/spritesize/").append(Main.spriteSizeDir).append("/peter_set2.png").toString(), 4, 2, SpriteSheet.NORMAL);
        // The mode setters swap current to the throw sheet later and back again.
        current = normalSprite;
        arrowSprite = game.imageLoader.loadSpriteSheet(new StringBuffer().append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_arrow.png").toString(), 1, 1, SpriteSheet.NORMAL);
    }

    /**
     * paint, update and getWidth read current while active, so the figure must not be active again
     * until loadSprites has run.
     */
    public final void releaseSprites() {
        normalSprite = null;
        throwSprite = null;
        current = null;
        arrowSprite = null;
    }

    /**
     * Draws the figure centred on the canvas whatever its world position, using the frame size of
     * the current sheet.
     */
    public final void paintCentered(Graphics graphics) {
        if (!active) {
            return;
        }
        current.paintAnchored(graphics, game.canvasWidth / 2 - getWidth() / 2, game.canvasHeight / 2 - getHeight() / 2, frame, facing, 0);
        // The boost overlay uses frame 1 of row 0 while diving, and the current frame of row 1
        // otherwise.
        if (boosted) {
            if (diving) {
                current.paintAnchored(graphics, game.canvasWidth / 2 - getWidth() / 2, game.canvasHeight / 2 - getHeight() / 2, 1, 0, 0);
                return;
            } else {
                current.paintAnchored(graphics, game.canvasWidth / 2 - getWidth() / 2, game.canvasHeight / 2 - getHeight() / 2, frame, 1, 0);
                return;
            }
        }
    }

    public final void paint(Graphics graphics, int cameraX) {
        if (!active) {
            return;
        }

        // The figure is drawn while any part of its sprite lies below the top edge; otherwise only
        // the arrow marks its position above the screen.
        if (posY + current.frameHeight > 0) {
            // Six A bursts surround the B burst at messageX and messageY. The text is then centred
            // in B by taking half the measured text width and half the font height away from B's
            // centre.
            if (messageMode) {
                stage.starburstA.paintAnchored(graphics, messageX - stage.starburstA.frameWidth / 2, messageY, 0, 0, 0);
                stage.starburstA.paintAnchored(graphics, messageX, messageY - stage.starburstA.frameHeight / 2, 0, 0, 0);
                stage.starburstA.paintAnchored(graphics, messageX + stage.starburstA.frameWidth / 2 + 10, messageY - stage.starburstA.frameHeight / 2, 0, 0, 0);
                stage.starburstA.paintAnchored(graphics, messageX + stage.starburstA.frameWidth + 10, messageY, 0, 0, 0);
                stage.starburstA.paintAnchored(graphics, messageX, messageY + stage.starburstA.frameHeight / 2, 0, 0, 0);
                stage.starburstA.paintAnchored(graphics, messageX + stage.starburstA.frameWidth / 2 + 10, messageY + stage.starburstA.frameHeight / 2, 0, 0, 0);
                stage.starburstB.paintAnchored(graphics, messageX, messageY, 0, 0, 0);
                game.drawText(messageText, messageX + stage.starburstB.frameWidth / 2 - game.measureText(messageText, Main.FONT_STARBURST) / 2, messageY + stage.starburstB.frameHeight / 2 - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, false);
            } else if (finished) {
                // The finished bubble is centred horizontally on the canvas, at the figure's
                // height.
                stage.starburstB.paintAnchored(graphics, game.canvasWidth / 2 - stage.starburstB.frameWidth / 2, posY, 0, 0, 0);
                game.drawText(messageText, game.canvasWidth / 2 - stage.starburstB.frameWidth / 2 + stage.starburstB.frameWidth / 2 - game.measureText(messageText, Main.FONT_STARBURST) / 2, posY + stage.starburstB.frameHeight / 2 - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, false);
            } else if (stunned) {
                // The stunned bubble is centred over the figure's screen centre, 4 pixels higher,
                // and it uses stage.cameraX for that screen position.
                stage.starburstB.paintAnchored(graphics, (posX - stage.cameraX + getWidth() / 2) - stage.starburstB.frameWidth / 2, posY - 4, 0, 0, 0);
                game.drawText(game.dataText12, (posX - stage.cameraX + getWidth() / 2) - stage.starburstB.frameWidth / 2 + stage.starburstB.frameWidth / 2 - game.measureText(game.dataText12, Main.FONT_STARBURST) / 2, posY + stage.starburstB.frameHeight / 2 - game.fontHeight(Main.FONT_STARBURST) / 2 - 4, Main.FONT_STARBURST, false);
            } else {
                current.paintAnchored(graphics, posX - cameraX, posY, frame, facing, 0);
                if (boosted) {
                    if (diving) {
                        current.paintAnchored(graphics, posX - cameraX, posY, 1, 0, 0);
                    } else {
                        current.paintAnchored(graphics, posX - cameraX, posY, frame, 1, 0);
                    }
                }
                // Frames 2 and 3 swap each time the accumulated frameDelta exceeds 256. The timer
                // advances here in paint, so this animation ticks once per painted frame.
                if (swinging || reversed) {
                    animTimer += stage.frameDelta;
                    if (animTimer > 256) {
                        animTimer = 0;
                        if (frame == 2) {
                            frame = 3;
                        } else {
                            frame = 2;
                        }
                    }
                }
            }
        } else {
            // The arrow sits 20 pixels above the centre of the screen.
            arrowSprite.paintAnchored(graphics, game.canvasWidth / 2 - arrowSprite.frameWidth / 2, game.canvasHeight / 2 - arrowSprite.frameHeight / 2 - 20, 0, 0, 0);
        }
    }

    public final void update() {
        if (!active) {
            return;
        }

        // Falling and message mode replace the normal physics for this update entirely.
        if (falling) {
            fallStep();
            return;
        }

        if (messageMode) {
            messageSequence();
            return;
        }

        // Friction only slows forward motion and stops at zero, so velX is never negative after
        // this step.
        velX -= friction;
        if (velX < 0) {
            velX = 0;
        }

        // A dive moves a fixed 2000000 and 1000000 per update (about 30 and 15 pixels),
        // ignores gravity, and keeps power pinned to that velocity.
        if (diving) {
            fixedX += 2000000;
            fixedY += 1000000;
            velX = 2000000;
            syncPowerFromVelocity();
        } else {
            fixedX += velX;
            fixedY += velY;
            velY += gravity;
        }

        // The old pixel position is kept before conversion so that hitsTarget can sweep from it.
        prevX = posX;
        prevY = posY;
        posX = toPixel(fixedX);
        posY = toPixel(fixedY);

        // Ground contact counts only while moving down, or at any time while diving.
        if (current.frameHeight + posY >= stage.groundY && (velY > 0 || diving)) {
            // Snaps the figure onto the ground so the bounce starts from the surface.
            posY = stage.groundY - current.frameHeight;
            if (diving) {
                // A dive ends on the first ground contact. Velocity is rebuilt from power and
                // spin before the bounce.
                setDiving(false);
                syncVelocityFromPower();
                // Flip to downward, lose 40 percent, flip back: the figure leaves upward at 60
                // percent of the speed derived from spin.
                velY = -velY;
                velY -= 10 * velY / 25;
                velY = -velY;
                syncSpinFromVelocity();
            } else if (boosted) {
                // A boosted bounce gains 20 percent on both axes instead of losing height.
                // Dividing by 100 first drops the remainder, e.g. velY 1234567 gains 246900.
                velX += velX / 100 * 20;
                velY += velY / 100 * 20;
                velY = -velY;
                syncSpinFromVelocity();
            } else {
                // In a normal bounce, velY 1000000 loses 400000, which leaves 600000, and then
                // flips to -600000 so the figure moves up.
                velY -= 10 * velY / 25;
                velY = -velY;
                syncSpinFromVelocity();
            }
            game.playSoundEffect(1);
            // The run ends once horizontal speed is at most 100000 (about 1.5 pixels) and the
            // rebound is no faster than 500000 upward, or at once when retry is set. Stage state
            // 12 is then entered and velX is cleared.
            if (velX <= 100000 && velY >= -500000 || retry) {
                stage.removeSoftkeys();
                finished = true;
                game.playSoundEffect(8);
                messageText = game.dataText14;
                if (current.frameHeight + posY >= stage.groundY) {
                    game.game.setState(12);
                    velX = 0;
                    return;
                }
            }
        }

        // Walk frames step faster with more power. The timer gains power per update, at least 30,
        // and a frame steps when the timer reaches 500 / scaleX, e.g. 50 when scaleX is 10, so
        // power 100 steps every update.
        if (!diving) {
            if (power < 30) {
                frameTimer += 30;
            } else {
                frameTimer += power;
            }
            if (frameTimer >= 500 / scaleX) {
                frameTimer = 0;
                frame++;
                if (frame >= 6) {
                    frame = 0;
                }
            }
        }

        // power is refreshed from velX on every update, so friction shows up in power.
        syncPowerFromVelocity();

        // A boost expires once animTimer has accumulated more than 86016 of frameDelta.
        if (boosted) {
            animTimer += stage.frameDelta;
            if (animTimer > 86016) {
                setBoosted(false);
            }
        }
    }

    public final void setX(int x) {
        posX = x;
        // Setting prevX as well makes the next sweep in hitsTarget start from the new spot rather
        // than the old one.
        prevX = x;
        fixedX = toFixed(posX);
    }

    public final void setY(int y) {
        posY = y;
        prevY = y;
        fixedY = toFixed(posY);
    }

    public final int toFixed(int value) {
        // Shifting left 16 bits turns pixel 3 into 196608.
        return value << shiftBits;
    }

    public final int toPixel(int value) {
        // An arithmetic shift floors, so -1 in fixed point becomes pixel -1.
        return value >> shiftBits;
    }

    public final int getWidth() {
        if (!active) return 0;
        return current.frameWidth;
    }

    public final int getHeight() {
        if (!active) return 0;
        return current.frameHeight;
    }

    /**
     * Each gain is amount * 100 divided by the scale factor, e.g. amount 10 with scale 10 adds 100
     * to both power and spin. A running boost doubles only the power gain. Both values are then
     * capped and the velocities rebuilt.
     */
    public final void addPower(int amount) {
        int scaled;
        int spinDelta;
        int powerDelta = (scaled = amount * 100) / scaleX;
        spinDelta = scaled / scaleY;
        if (boosted) {
            powerDelta *= 2;
        }
        // The plane spawn fires only on the call that crosses half the design width, not on every
        // call above it.
        if (power < designWidth / 2 && power + powerDelta >= designWidth / 2) {
            stage.maybeSpawnPlane();
        }
        power += powerDelta;
        spin += spinDelta;
        if (power > designWidth) {
            power = designWidth;
        }
        if (spin > designHeight) {
            spin = designHeight;
        }
        syncVelocityFromPower();
    }

    /**
     * Adds power only. A boost never doubles this gain, and the plane spawn fires when power
     * crosses 20 instead of half the design width.
     */
    public final void addPowerAmount(int amount) {
        int powerDelta;
        powerDelta = (amount * 100) / scaleX;
        if (power < 20 && power + powerDelta >= 20) {
            stage.maybeSpawnPlane();
        }
        power += powerDelta;
        if (power > designWidth) {
            power = designWidth;
        }
        syncVelocityFromPower();
    }

    public final void addSpinAmount(int amount) {
        // Rebuilding the velocities also rewrites velX from power, which rounds it to steps of
        // 92672 for each ten units of power.
        int spinDelta = (amount * 100) / scaleY;
        spin += spinDelta;
        if (spin > designHeight) {
            spin = designHeight;
        }
        syncVelocityFromPower();
    }

    // Converts power/spin into fixed-point horizontal and vertical velocities.
    public final void syncVelocityFromPower() {
        // Every ten units of power give 724 * 128 = 92672, about 1.4 pixels per update, so power
        // 600 gives 5560320 (about 85 pixels). Spin maps the same way but negated, so it launches
        // upward.
        velX = (724 * (power / 10 << 7));
        velY = -(724 * (spin / 10 << 7));
    }

    public final void syncPowerFromVelocity() {
        // This reverses the mapping and rounds down to a multiple of 10. For example, a dive's
        // velX of 2000000 gives 2762, then >> 7 gives 21, so power becomes 210.
        power = (velX / 724 >> 7) * 10;
    }

    public final void syncSpinFromVelocity() {
        // Division truncates and then an arithmetic shift floors: velY -600000 gives -828, >> 7
        // gives -7, so spin becomes 70 after negation.
        spin = (velY / 724 >> 7) * 10;
        spin = -spin;
    }

    public final boolean hitsTarget(Character target, int offsetX, boolean skipSweep) {
        if (!active) {
            return false;
        }
        // There are no hits once the run has finished, nor against a hidden target whose sprite is
        // null.
        if (finished) {
            return false;
        }
        if (target.sprite == null) {
            return false;
        }

        // Pixel collision first; for fast horizontal movement the swept path
        // is then tested against both diagonals of the target's box.
        boolean gotHit = false;

        if (current.sprite.collidesWith(target.sprite.sprite, false)) {
            if (gotHit = current.sprite.collidesWith(target.sprite.sprite, true)) {
                return true;
            }
        }

        // With skipSweep set, only the sprite collision checks above are used.
        if (skipSweep) {
            return false;
        }

        // The sweep runs only after the figure has moved more than 8 pixels right since the last
        // update. The path goes from the previous top-left to the current bottom-right, each inset
        // by 4 pixels, and crossing either diagonal counts as a hit.
        if (!gotHit && posX - prevX > 8) {
            if (gotHit = linesCross(
                    prevX - offsetX + 4, prevY + 4,
                    posX + current.frameWidth - offsetX - 4, posY + current.frameHeight - 4,
                    target.posX - offsetX, target.posY,
                    target.posX - offsetX + target.width, target.posY + target.spriteHeight)) {
                return gotHit;
            }
            gotHit = linesCross(
                    prevX - offsetX + 4, prevY + 4,
                    posX + current.frameWidth - offsetX - 4, posY + current.frameHeight - 4,
                    target.posX - offsetX + target.width, target.posY,
                    target.posX - offsetX, target.posY + target.spriteHeight);
        }
        return gotHit;
    }

    // Segment intersection test: each segment's endpoints must not lie on the
    // same side of the other segment's line, and the segments must not be parallel.
    public final boolean linesCross(int x1a, int y1a, int x2a, int y2a, int x1b, int y1b, int x2b, int y2b) {
        // Each d value puts an endpoint into the other segment's line equation. A zero means the
        // point lies on the line and does not rule a crossing out. For example, (0,0)-(10,10)
        // against (0,10)-(10,0) gives -100 and 100, then 100 and -100, then cross -200, so the
        // result is true. Collinear segments give cross 0 and return false.
        int d1a, d2a, d1b, d2b, cross;
        if ((d1a = (y2a - y1a) * x1b + (x1a - x2a) * y1b + (x2a * y1a - x1a * y2a)) != 0
                && (d2a = (y2a - y1a) * x2b + (x1a - x2a) * y2b + (x2a * y1a - x1a * y2a)) != 0
                && signsMatch(d1a, d2a)) {
            return false;
        }
        if ((d1b = (y2b - y1b) * x1a + (x1b - x2b) * y1a + (x2b * y1b - x1b * y2b)) != 0
                && (d2b = (y2b - y1b) * x2a + (x1b - x2b) * y2a + (x2b * y1b - x1b * y2b)) != 0
                && signsMatch(d1b, d2b)) {
            return false;
        }
        if ((cross = (y2a - y1a) * (x1b - x2b) - (y2b - y1b) * (x1a - x2a)) == 0) {
            return false;
        }
        return true;
    }

    // True when both values have the same sign.
    public final boolean signsMatch(int a, int b) {
        if (sign(a) != sign(b)) return false;
        return true;
    }

    /**
     * Returns 0 for zero, so signsMatch treats two zeros as matching.
     */
    public final int sign(int value) {
        if (value < 0) { return -1; }
        if (value > 0) { return 1; }
        return 0;
    }

    /**
     * Non-bonus actions apply fixed gains and set the stage speech line. Bonus actions scale their
     * gain by stage.matchCount and use the base amount for any count other than 1 or 2.
     */
    public final void applyAction(int action, boolean isBonus) {
        if (!isBonus) {
            switch (action) {
                case 0:
                    addPower(10);
                    stage.speechText = game.dataText2;
                    break;
                case 1:
                    // Once inactive, update, paint and hitsTarget all return early.
                    active = false;
                    break;
                case 2:
                    addSpinAmount(10);
                    stage.speechText = game.dataText5;
                    break;
                case 3:
                    addPower(10);
                    stage.speechText = game.dataText3;
                    break;
                case 4:
                    // Cuts both values by 33 percent, rounded down, e.g. power 300 loses 99 and
                    // drops to 201.
                    int scaledPower = (power * 33) / 100;
                    int scaledSpin = (spin * 33) / 100;
                    power -= scaledPower;
                    spin -= scaledSpin;
                    if (power < 0) power = 0;
                    if (spin < 0) spin = 0;
                    syncVelocityFromPower();
                    stage.speechText = game.dataText7;
                    break;
                case 5:
                    addPowerAmount(10);
                    stage.speechText = game.dataText8;
                    break;
                case 6:
                    setMessageMode(true);
                    break;
            }
        } else {
            switch (action) {
                case 0:
                    int boostAmount = 15;
                    if (stage.matchCount == 1) boostAmount = 30;
                    if (stage.matchCount == 2) boostAmount = 45;
                    // addPower runs before setBoosted, so this gain is doubled only if a boost was
                    // already running. setBoosted then restarts the boost timer.
                    addPower(boostAmount);
                    setBoosted(true);
                    stage.speechText = game.dataText12;
                    break;
                case 1:
                    int altAmount = 30;
                    if (stage.matchCount == 1) altAmount = 40;
                    if (stage.matchCount == 2) altAmount = 60;
                    addPower(altAmount);
                    stage.speechText = game.dataText2;
                    break;
                case 2:
                    int spinAmount = 15;
                    if (stage.matchCount == 1) spinAmount = 30;
                    if (stage.matchCount == 2) spinAmount = 45;
                    addSpinAmount(spinAmount);
                    stage.speechText = game.dataText10;
                    break;
                case 3:
                    int addPower = 15;
                    if (stage.matchCount == 1) addPower = 30;
                    if (stage.matchCount == 2) addPower = 45;
                    addPower(addPower);
                    stage.speechText = game.dataText3;
                    break;
                case 4:
                    // Adds half of the current values, doubled at matchCount 1 and tripled at 2.
                    // For example, power 200 at count 2 gains 300, capped at the design width.
                    int halfPower = power / 2;
                    int halfSpin = spin / 2;
                    if (stage.matchCount == 1) {
                        halfPower *= 2;
                        halfSpin *= 2;
                    }
                    if (stage.matchCount == 2) {
                        halfPower *= 3;
                        halfSpin *= 3;
                    }
                    power += halfPower;
                    spin += halfSpin;
                    if (power > designWidth) power = designWidth;
                    if (spin > designHeight) spin = designHeight;
                    syncVelocityFromPower();
                    stage.speechText = game.dataText9;
                    break;
                case 5:
                    int powerAmount = 10;
                    if (stage.matchCount == 1) powerAmount = 20;
                    if (stage.matchCount == 2) powerAmount = 30;
                    addPowerAmount(powerAmount);
                    // setFalling hands update over to fallStep, which adds 15 more power when the
                    // fall ends.
                    setFalling(true);
                    stage.speechText = null;
                    stage.showEffect = false;
                    break;
            }
        }
    }

    public final void boostPower() {
        // matchCount 1 adds 20 and any other count adds 10, both through addPower, so a running
        // boost doubles the power part.
        if (stage.matchCount == 1) {
            addPower(20);
        } else {
            addPower(10);
        }
    }

    public final void setDiving(boolean diving) {
        // The throw sprite is chosen only when a dive starts. Any other call, including a second
        // start, picks the normal sprite.
        if (!this.diving && diving) {
            current = throwSprite;
        } else {
            current = normalSprite;
        }
        // The frame counters restart so the new sheet begins at frame 0.
        frame = 0;
        frameTimer = 0;
        this.diving = diving;
    }

    /**
     * Entering the fall places the figure 20 pixels into the top of stage character 5, on row 1 of
     * the throw sheet. Leaving it restores the normal sheet and the walk counters.
     */
    public final void setFalling(boolean falling) {
        this.falling = falling;
        if (this.falling) {
            current = throwSprite;
            frame = 0;
            facing = 1;
            setY(stage.characters[5].posY - current.frameHeight + 20);
            fallTimer = 0;
        } else {
            current = normalSprite;
            frameTimer = 0;
            frame = 0;
            facing = 0;
        }
        animTimer = 0;
    }

    /**
     * Each step swaps frames 0 and 1 and moves about 15 pixels right, while posY stays where
     * setFalling put it. Phase 0 keeps character 5 parked 100 pixels past the right canvas edge
     * until animTimer exceeds 10496. In phase 1 that character is no longer moved, and the fall
     * ends once posX + 48 reaches its posX + 16, e.g. a character at 1000 ends it at posX 968.
     */
    public final void fallStep() {
        frame++;
        if (frame > 1) {
            frame = 0;
        }
        fixedX += 1000000;
        prevX = posX;
        posX = toPixel(fixedX);
        stage.monkeyVisible = false;
        animTimer += stage.frameDelta;
        if (fallTimer == 0) {
            stage.characters[5].posX = stage.cameraX + game.canvasWidth + 100;
            if (animTimer > 10496) {
                fallTimer = 1;
            }
        } else if (fallTimer == 1 && posX - stage.cameraX + 48 >= stage.characters[5].posX - stage.cameraX + 16) {
            setFalling(false);
            addPower(15);
        }
    }

    /**
     * The 16 pixel shift changes only posX and posY, not fixedX and fixedY, so the next conversion
     * in update drops it.
     */
    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
        if (this.reversed) {
            current = throwSprite;
            frame = 2;
            facing = 1;
            posX -= 16;
            posY -= 16;
        } else {
            current = normalSprite;
            frame = 0;
            frameTimer = 0;
            facing = 0;
            posX += 16;
            posY += 16;
        }
        animTimer = 0;
    }

    public final void setBoosted(boolean boosted) {
        this.boosted = boosted;
        // Resetting animTimer restarts the boost expiry count in update.
        animTimer = 0;
    }

    /**
     * Places the bubble centred horizontally, 10 pixels above the bottom edge, with dataText13. A
     * call with false resets these values too.
     */
    public final void setMessageMode(boolean messageMode) {
        this.messageMode = messageMode;
        animTimer = 0;
        messageX = game.canvasWidth / 2 - stage.starburstB.frameWidth / 2;
        messageY = game.canvasHeight - stage.starburstB.frameHeight - 10;
        messageText = game.dataText13;
    }

    /**
     * The figure moves about 15 pixels right per update. Every threshold is tested on each call,
     * so later ones overwrite the position and text set by earlier ones. Past 39168 the mode ends
     * (which resets animTimer), power gains 30 and the stage advances its character.
     */
    public final void messageSequence() {
        fixedX += 1000000;
        prevX = posX;
        posX = toPixel(fixedX);
        animTimer += stage.frameDelta;
        if (animTimer > 5632) {
            messageX = 20;
            messageY = game.canvasHeight - stage.starburstB.frameHeight - 50;
            messageText = game.endText1;
        }
        if (animTimer > 12800) {
            messageX = game.canvasWidth - stage.starburstB.frameWidth - 10;
            messageY = game.canvasHeight - stage.starburstB.frameHeight - 30;
            messageText = game.endText3;
        }
        if (animTimer > 18432) {
            messageX = game.canvasWidth - stage.starburstB.frameWidth - 40;
            messageY = game.canvasHeight - stage.starburstB.frameHeight - 60;
            messageText = game.endText2;
        }
        if (animTimer > 25600) {
            messageX = game.canvasWidth - stage.starburstB.frameWidth + 20;
            messageY = game.canvasHeight - stage.starburstB.frameHeight - 30;
            messageText = game.dataText2;
        }
        if (animTimer > 32768) {
            messageX = game.canvasWidth - stage.starburstB.frameWidth - 10;
            messageY = game.canvasHeight - stage.starburstB.frameHeight - 60;
            messageText = game.endText3;
        }
        if (animTimer > 39168) {
            setMessageMode(false);
            addPower(30);
            syncVelocityFromPower();
            stage.advanceCharacter();
        }
    }

    /**
     * Starts on frame 2, row 0, of the throw sheet. paint then swaps frames 2 and 3 for as long as
     * swinging stays true.
     */
    public final void startSwing() {
        finished = false;
        current = throwSprite;
        frame = 2;
        facing = 0;
        swinging = true;
        animTimer = 0;
    }
}

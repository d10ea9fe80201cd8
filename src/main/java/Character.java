/*
 * Drives one stage character that stands on the ground. load picks a one-row sprite sheet whose
 * frames split into a start block, a range and extra frames, and paint always draws it on
 * stage.groundY. prepareCatch, show or prepareLaunch set the starting frame, and advance returns
 * true once the current animation has run out. Plain advance steps through a frame window. The
 * bonus path runs a state machine per animMode, built on state and stateTimer, that also moves the
 * catapult, the monkey, the thrown object, effects and speech on the stage. hide drops the sprite,
 * which paint and Catapult.hitsTarget treat as absent.
 */
import javax.microedition.lcdui.Graphics;

public final class Character {

    private Main game;
    private CatapultScene stage;

    public SpriteSheet sprite;
    /**
     * Frames from this index onward form the windows counted by frameCount and frameRange.
     */
    private int startFrame;
    private int baseFrame;
    /**
     * frameRange and baseFrame both take load's range; show or prepareLaunch copies one of them
     * into frameCount.
     */
    private int frameRange;
    private int frame;
    public int posX;
    public int posY;
    public int width;
    public int spriteHeight;
    public int state;
    public int stateTimer;
    /**
     * Length of the window that advance steps through. runAnimation uses startFrame + frameCount
     * as the first frame after it.
     */
    public int frameCount;

    public Character(Main game, CatapultScene stage) {
        this.game = game;
        this.stage = stage;
    }

    /**
     * The sheet holds startFrame + range + extra frames in one row, e.g. 2, 3 and 1 load 6 frames.
     * posY is set so the character's feet rest on the ground.
     */
    public final void load(String name, int startFrame, int range, int extra) {
        this.frameRange = range;
        this.baseFrame = range;
        this.startFrame = startFrame;
        sprite = game.imageLoader.loadSpriteSheet(new StringBuffer().append("/spritesize/").append(Main.spriteSizeDir).append("/").append(name).append("_set.png").toString(), this.startFrame + range + extra, 1, SpriteSheet.NORMAL);
        width = sprite.frameWidth;
        spriteHeight = sprite.frameHeight;
        posY = stage.groundY - spriteHeight;
    }

    public final void hide() {
        sprite = null;
    }

    public final void paint(Graphics graphics, int cameraX) {
        if (sprite != null) {
            // width is refreshed from the sheet on every paint.
            width = sprite.frameWidth;
            // Always drawn on the ground line, whatever posY holds.
            sprite.paintAnchored(graphics, posX - cameraX, stage.groundY - sprite.frameHeight, frame, 0, 0);
        }
    }

    /**
     * Stage state 3 selects frame 2, state 2 selects frame 1, and any other state frame 0.
     */
    public final void prepareCatch() {
        frame = 0;
        if (stage.state == 3) {
            frame = 2;
        }
        if (stage.state == 2) {
            frame = 1;
        }
    }

    public final void show() {
        frameCount = baseFrame;
        frame = 1;
        if (stage.state == 3 || stage.state == 2) {
            frame = 0;
        }
    }

    /**
     * Jumps past the first window except in stage states 0, 4 and 5, and restarts the runAnimation
     * state machine.
     */
    public final void prepareLaunch() {
        frameCount = frameRange;
        if (stage.state != 5 && stage.state != 0 && stage.state != 4) {
            frame = startFrame + baseFrame;
        }
        stateTimer = 0;
        state = 0;
    }

    /**
     * Plain mode steps one frame and returns true on reaching the window's last frame, where it
     * stays. For example, with startFrame 2 and frameCount 3, a step from 4 would reach 5, so
     * frame is held at 4 and true is returned.
     */
    public final boolean advance(boolean bonus, int animMode) {
        if (bonus) {
            return runAnimation(animMode);
        }
        frame++;
        if (frame >= startFrame + frameCount) {
            frame = startFrame + frameCount - 1;
            return true;
        }
        return false;
    }

    public final boolean runAnimation(int animMode) {
        if (animMode == 0) {
            // Mode 0 runs in phases. It waits 512 of frameDelta, then throws by showing the frame
            // after the window and starting the flying object just left of the character and 5
            // pixels below its top. It moves the object 2 pixels up and left for 9 calls, stuns
            // the catapult for 1280, then reverses it for 1280 and finishes.
            if (state == 0) {
                stateTimer += stage.frameDelta;
                if (stateTimer >= 512) {
                    frame = startFrame + frameCount;
                    state++;
                    stage.chocFlying = true;
                    stage.chocTargetX = posX - 5;
                    stage.chocTargetY = posY + 5;
                    stateTimer = 0;
                }
            } else if (state == 1) {
                stage.chocTargetX = stage.chocTargetX - 2;
                stage.chocTargetY = stage.chocTargetY - 2;
                // This phase counts calls, not frameDelta, so how long it lasts depends on how
                // often it is called.
                stateTimer++;
                if (stateTimer == 9) {
                    state++;
                    stage.catapult.stunned = true;
                    stage.chocFlying = false;
                    stateTimer = 0;
                }
            } else if (state == 2) {
                stateTimer += stage.frameDelta;
                if (stateTimer >= 1280) {
                    stage.catapult.stunned = false;
                    stage.catapult.setReversed(true);
                    state++;
                    stateTimer = 0;
                }
            } else if (state == 3) {
                stateTimer += stage.frameDelta;
                if (stateTimer >= 1280) {
                    stage.catapult.setReversed(false);
                    return true;
                }
            }
            return false;
        }
        if (animMode == 5) {
            // The monkey first slides toward the camera edge in 4 pixel steps and is clamped
            // there.
            if (stage.monkeyX < stage.cameraX) {
                stage.monkeyX += 4;
                if (stage.monkeyX > stage.cameraX) {
                    stage.monkeyX = stage.cameraX;
                    frame = startFrame + frameCount;
                }
                return false;
            }
            // Next the character walks right 8 pixels per call, looping frames from startFrame +
            // frameCount up to frameRange beyond that, until it passes the right canvas edge. It
            // is then parked 100 pixels off screen, with the effect and speech shown, until
            // stateTimer reaches 1280.
            if (state == 0) {
                frame++;
                if (frame > startFrame + frameCount + frameRange) {
                    frame = startFrame + frameCount;
                }
                posX += 8;
                if (posX - stage.cameraX > game.canvasWidth) {
                    state = 1;
                }
                return false;
            }
            if (state == 1) {
                posX = stage.cameraX + game.canvasWidth + 100;
                stage.showEffect = true;
                stage.speechText = game.dataText11;
                stateTimer += stage.frameDelta;
                if (stateTimer >= 1280) {
                    return true;
                }
                return false;
            }
        } else {
            if (animMode == 2) {
                // Mode 2 waits at frame 3. The first 512 tick shows the effect and speech, the
                // next one moves to frame 4, and the call after that returns true.
                if (frame == 3) {
                    stateTimer += stage.frameDelta;
                    if (stateTimer >= 512) {
                        if (!stage.showEffect) {
                            stage.showEffect = true;
                            stage.speechText = game.dataText10;
                        } else {
                            frame++;
                        }
                        stateTimer = 0;
                        return false;
                    }
                } else if (frame == 4) {
                    return true;
                }
                return false;
            }
            if (animMode == 3) {
                // Mode 3 carries the catapult. For 9472 of frameDelta, the character, the catapult
                // and the stage target move 8 pixels per call while frames 2 and 3 loop. fixedX is
                // resynced so update keeps the shift, and prevX is moved up so each step's
                // distance is added to scoreRaw only once. After that the catapult is released,
                // the effect and text positions are set, and frames 0 to 1 play over two more
                // calls.
                stateTimer += stage.frameDelta;
                if (state == 0) {
                    if (stateTimer >= 9472) {
                        stateTimer = 0;
                        frame = 0;
                        state = 1;
                        stage.effectX = stage.catapult.posX - stage.starburstA.frameWidth / 4;
                        stage.effectY = (stage.catapult.posY + stage.catapult.getHeight()) - stage.starburstA.frameHeight / 2 - 5;
                        stage.textX = (posX - stage.cameraX + width / 2) - stage.starburstB.frameWidth / 2;
                        stage.textY = stage.catapult.posY - 2;
                        stage.catapult.held = false;
                        stage.catapult.posX += 8;
                        stage.catapult.fixedX = stage.catapult.toFixed(stage.catapult.posX);
                        stage.scoreRaw += stage.catapult.posX - stage.catapult.prevX;
                        stage.catapult.prevX = stage.catapult.posX;
                        stage.scrollCamera();
                        return false;
                    }
                    frame++;
                    if (frame > 3) {
                        frame = 2;
                    }
                    posX += 8;
                    stage.catapult.posX += 8;
                    stage.catapult.fixedX = stage.catapult.toFixed(stage.catapult.posX);
                    stage.scoreRaw += stage.catapult.posX - stage.catapult.prevX;
                    stage.catapult.prevX = stage.catapult.posX;
                    stage.targetX += 8;
                    stage.scrollCamera();
                    return false;
                }
                if (state == 1) {
                    frame++;
                    if (frame > 1) {
                        frame = 1;
                        return true;
                    }
                    return false;
                }
                return false;
            } else if (animMode == 4) {
                // Mode 4 finishes at once: it shows the frame after the first window and places
                // the waves 16 pixels right of the character and 16 pixels above its top.
                frame = startFrame + baseFrame;
                stage.wavesVisible = true;
                stage.wavesX = posX + 16;
                stage.wavesY = posY - 16;
                return true;
            }
            // Any other mode plays on to startFrame + frameCount + frameRange and returns true
            // once it is held there.
            frame++;
            if (frame > startFrame + frameCount + frameRange) {
                frame = startFrame + frameCount + frameRange;
                return true;
            }
            return false;
        }
        return false;
    }
}

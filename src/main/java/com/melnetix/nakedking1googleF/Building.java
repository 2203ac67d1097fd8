/*
 * Models one stationary building on the battlefield. The constructor reads the params bytes for
 * type, subtype and health, builds score popups, three rising missile sprites and a death effect,
 * and derives a spawn or fire interval from type, map and game.difficulty. update() runs once per
 * frame; depending on type it respawns the turret unit, spawns enemy units through game, fires
 * missiles or runs a timed death sequence, and it advances any shake. hit() lowers health and
 * drives death, help banners, faster fire and the shake offsets that draw() reads. For type 2,
 * setTurretShot must be called before update(), which dereferences turretShot without a check.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Building {

  // ---- Instance variables ----
  byte type;
  byte subtype;
  SpriteFrame[] effectFrames;
  ScorePopup[] particles;
  FloatingSprite[] missiles;
  FloatingSprite explosion;
  byte[] params;
  Bitmap image;
  Bitmap shadow;
  Bitmap effectImage;
  int centerX;
  int groundY;
  int width;
  int height;
  int timerCount;
  int maxHealth;
  int health;
  /**
   * -1 means no missile fire. Otherwise update() fires one missile every shotInterval frames. Type
   * 8 starts at 20, and hit() lowers it as health falls.
   */
  int shotInterval;
  /**
   * -1 means no shake. Values 0, 1 and 2 select a row of SHAKE_OFFSETS, and hit() chooses the row.
   */
  byte shakeType;
  /**
   * Pair index into the current SHAKE_OFFSETS row. Entry shakeIndex*2 is the x offset and
   * shakeIndex*2+1 is the y offset.
   */
  int shakeIndex;
  /**
   * Written only by draw() while shakeType != -1, so after a shake ends these keep the last values
   * read.
   */
  int shakeX;
  int shakeY;
  int waveCounter;
  /**
   * 0 while standing. hit() sets it to 1 when a type 0 building reaches zero health, and update()
   * then counts it through the death timeline up to 30.
   */
  int deathTimer;
  boolean alive;
  /**
   * Assigned only by setTurretShot(). update() uses it for type 2 buildings.
   */
  Monster turretShot;
  /**
   * Incremented once per update(). Every periodic action tests frameCount modulo an interval, so
   * the phase depends on when this building was created.
   */
  int frameCount;
  /**
   * Offset of effectImage from (centerX, groundY) when the flashing overlay is drawn. The
   * constructor sets it only for types 0 and 1.
   */
  int effectOffsetX;
  int effectOffsetY;
  /**
   * Counts every spawnParticles iteration, including those whose randomly chosen slot was busy.
   */
  int spawnCount;
  /**
   * Frames between unit spawns or respawns for types 1, 2, 5, 6 and 7. It stays 0 for other types,
   * which never use it as a divisor.
   */
  int fireInterval;
  FloatingSprite deathEffect;
  /**
   * Seconds of play, compared with game.playSeconds, that must pass before a spawning type starts
   * producing units.
   */
  int activationThreshold;
  int tick;
  boolean visible;
  byte extra;
  int variant;
  boolean flashing;
  GameScene game;
  byte mode;

  // ---- Static data ----

  static final byte[][] SHAKE_OFFSETS;
  static {
    // Each row holds x,y pairs that draw() reads one pair per frame, so a row of n entries lasts
    // n/2 frames. Entries left unset stay 0 and give still frames between the moves.
    int[] offsets;

    // Small shake: 4 entries (shakeType 0)
    offsets = new int[8];
    offsets[0] = 2;
    offsets[2] = -2;
    SHAKE_OFFSETS = new byte[3][];
    SHAKE_OFFSETS[0] = new byte[offsets.length];
    for (int i = 0; i < offsets.length; i++) {
      SHAKE_OFFSETS[0][i] = (byte) offsets[i];
    }

    // Medium shake: 6 entries (shakeType 1)
    offsets = new int[12];
    offsets[0] = 3;
    offsets[2] = -3;
    offsets[4] = 2;
    offsets[6] = -2;
    SHAKE_OFFSETS[1] = new byte[offsets.length];
    for (int i = 0; i < offsets.length; i++) {
      SHAKE_OFFSETS[1][i] = (byte) offsets[i];
    }

    // Large shake: 28 entries (shakeType 2)
    offsets = new int[56];
    // The large row, used only when a type 0 building dies, ends with its biggest swings of ±4 to
    // ±5.
    offsets[0] = 4;  offsets[1] = 2;  offsets[2] = -4;  offsets[3] = -2;
    offsets[8] = 3;  offsets[10] = -3;
    offsets[16] = 4; offsets[17] = -2; offsets[18] = -4; offsets[19] = 2;
    offsets[20] = 2; offsets[22] = -2;
    offsets[28] = 3; offsets[29] = 2; offsets[30] = -3; offsets[31] = -2;
    offsets[32] = 2; offsets[33] = -2; offsets[34] = -2; offsets[35] = 2;
    offsets[40] = 5; offsets[41] = 4; offsets[42] = -5; offsets[43] = -4;
    offsets[44] = -4; offsets[45] = -5; offsets[46] = 4; offsets[47] = 5;
    offsets[48] = 5; offsets[49] = 4; offsets[50] = -5; offsets[51] = -4;
    offsets[52] = -4; offsets[53] = -5; offsets[54] = 4; offsets[55] = 5;
    SHAKE_OFFSETS[2] = new byte[offsets.length];
    for (int i = 0; i < offsets.length; i++) {
      SHAKE_OFFSETS[2][i] = (byte) offsets[i];
    }
  }

  static final byte DEFAULT_STAGE = 3;

  /**
   * Ten x,y pairs indexed by variant: entry variant*2 is x and entry variant*2+1 is y. Only type 0
   * reads them, so variant must be 0..9 for those buildings.
   */
  static final int[] ANCHOR_OFFSETS = {
      0, 35, 0, 32, 0, 34, 0, 30, 0, 42,
      0, 38, 0, 37, 0, 38, 0, 44, 0, 41
  };

  // ---- Constructor ----

  public Building(GameScene gameScene, Bitmap buildingImage, byte[] buildingParams,
      int posX, Bitmap[] scoreBitmaps, byte skinVariant) {
    game = gameScene;
    image = buildingImage;
    params = buildingParams;
    variant = skinVariant;

    // params needs at least five entries: index 0 is type, 1 is subtype, 2 feeds normal health and
    // 4 is extra.
    type = params[0];
    subtype = params[1];
    extra = params[4];
    centerX = posX;
    // The building stands 30 above GROUND_Y. Drawing, spawning and effects are anchored at
    // groundY.
    groundY = GameConstants.GROUND_Y - 30;

    width = buildingImage.getWidth();
    height = buildingImage.getHeight();

    if (type == 0) {
      // Boss building
      if (subtype == 1) {
        // Example: game.keys 2 gives 4000 + 2*500 = 5000.
        health = 4000 + game.keys * 500;
        maxHealth = health;
        this.effectImage = MMain.loadBitmap("ef17");
      } else {
        // Example: difficulty 47 gives 47/10 = 4, so 4000 + 800 - 1000 = 3800. Integer division
        // gives difficulties 40..49 the same health.
        health = 4000 + (game.difficulty / 10) * 200 - 1000;
        maxHealth = health;
        this.effectImage = MMain.loadBitmap("ef18");
      }
      effectOffsetX = -GameView.identity(ANCHOR_OFFSETS[variant * 2]);
      // Example: variant 1 reads pair (0, 32), so the effect sits at the image top, moved down by
      // the mapped 32.
      effectOffsetY = -height + GameView.identity(ANCHOR_OFFSETS[variant * 2 + 1]);
    } else {
      if (type == 1) {
        // Special building
        this.effectImage = MMain.loadBitmap("ef18");
        effectOffsetX = 0;
        effectOffsetY = -height / 2;
      } else if (type == 4) {
        // Type 4 stands to the right of the given position by the mapped 165.
        centerX += GameView.identity(165);
      }
      // Normal building health
      health = 250 * params[2] + (game.difficulty / 5) * 30;
      maxHealth = health;
    }

    waveCounter = 0;
    deathTimer = 0;
    alive = true;

    // Create score popup particles
    particles = new ScorePopup[6];
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new ScorePopup(scoreBitmaps);
    }

    // Create missile particles
    missiles = new FloatingSprite[3];
    // Missiles stay off until hit() lowers health past 80%, except for type 8, which sets 20
    // below.
    shotInterval = -1;
    effectFrames = MMain.createCenteredSprite("ef38");
    for (int i = 0; i < 3; i++) {
      game.addAnimation(effectFrames, 0, false, false, 20);
      // addAnimation appends a slot, and the sprite must take animations[animationCount - 1] right after
      // that call. Another addAnimation in between would hand it the wrong frames.
      missiles[i] = new FloatingSprite(game, game.animations[game.animationCount - 1], (byte) 3);
    }

    effectFrames = MMain.createCenteredSprite("ef5");
    game.addAnimation(effectFrames, 0, false, false, 50);
    // The same append-then-take pattern as the missile loop, so no addAnimation may run between
    // these two lines.
    deathEffect = new FloatingSprite(game, game.animations[game.animationCount - 1], (byte) 5);
    // Drops the shared frame reference so only the animations keep it, then hints a collection.
    effectFrames = null;
    System.gc();

    // Fire interval based on type
    int randomOffset = MMain.randomInt(5);
    if (type == 2) {
      // Above difficulty 50 the base floors at 20. At 50 the other branch still gives 40 - 10 =
      // 30, so the step from 30 to 20 is abrupt.
      if (game.difficulty > 50) {
        fireInterval = randomOffset + 20;
      } else {
        // Example: difficulty 30 gives 40 - 6 = 34 frames plus randomOffset.
        fireInterval = randomOffset + (40 - game.difficulty / 5);
      }
    } else if (type == 1) {
      if (game.mapIndex == 3) {
        // Example: difficulty 47 gives 600 - 100 = 500 frames and a threshold of 50 - 5 = 45
        // seconds, before the random part is added below.
        fireInterval = 600 - (game.difficulty - 37) * 10;
        activationThreshold = 50 - (game.difficulty - 37) / 2;
      } else if (game.mapIndex == 5) {
        // Example: difficulty 77 gives 500 - 100 = 400 frames and a threshold of 60 - 10 = 50
        // seconds.
        fireInterval = 500 - (game.difficulty - 67) * 10;
        activationThreshold = 60 - (game.difficulty - 67);
      } else {
        fireInterval = 300;
        activationThreshold = 30;
      }
      // For type 1 the random part is scaled by 50, so spawns from several buildings spread out.
      fireInterval = randomOffset * 50 + fireInterval;
    } else if (type == 5) {
      fireInterval = 150;
      activationThreshold = 20;
      fireInterval = randomOffset * 15 + fireInterval;
    } else if (type == 6 || type == 7) {
      fireInterval = 300;
      activationThreshold = 40;
      fireInterval = randomOffset * 15 + fireInterval;
    } else if (type == 8) {
      shotInterval = 20;
    } else if (type == 0) {
      // Only type 0 gets an explosion sprite. It is launched solely at deathTimer 28, which only
      // type 0 reaches.
      effectFrames = MMain.createCenteredSprite("ef6");
      game.addAnimation(effectFrames, 0, false, false, 10);
      explosion = new FloatingSprite(game, game.animations[game.animationCount - 1], (byte) 6);
      effectFrames = null;
      System.gc();
    }

    shakeType = -1;
  }

  // ---- Per-frame update ----

  public void update() {
    frameCount++;

    if (type == 2) {
      // Type 2: respawns its animated unit and fires missiles
      if (frameCount % fireInterval == 0) {
        turretShot.respawn(centerX, groundY, false);
      }
      if (turretShot.active) {
        turretShot.update();
      }
      if (shotInterval != -1 && frameCount % shotInterval == 0) {
        // Example: width 120 gives slotW 20, and randX 2 gives shotX = centerX - 60 + 20 + 40 =
        // centerX. A larger randX moves the shot both right and higher.
        int slotW = width / 6;
        int randX = MMain.randomInt(5);
        int shotX = centerX - width / 2 + slotW + slotW * randX;
        int shotY = groundY - height / 3 - randX * (height / 8);
        fireMissile(shotX, shotY);
      }
    } else if (type == 1) {
      // Type 1: special building
      if (game.playSeconds > activationThreshold && frameCount % fireInterval == 0) {
        flashing = true;
        game.spawnEnemyUnit((byte) 22, 6, centerX, groundY, 15);
      }
    } else if (type == 6) {
      // Type 6
      if (game.playSeconds > activationThreshold && frameCount % fireInterval == 0) {
        flashing = true;
        game.spawnEnemyUnit((byte) 40, 6, centerX, groundY, -1);
      }
    } else if (type == 7) {
      // Type 7
      if (game.playSeconds > activationThreshold && frameCount % fireInterval == 0) {
        flashing = true;
        game.spawnEnemyUnit((byte) 72, 6, centerX, groundY, -1);
      }
    } else if (type == 5) {
      // Type 5
      if (game.playSeconds > activationThreshold && frameCount % fireInterval == 0) {
        flashing = true;
        game.spawnEnemyUnit((byte) 27, 6, centerX, groundY, -1);
      }
    } else {
      // Other types: always fire if shot interval set
      if (shotInterval != -1 && frameCount % shotInterval == 0) {
        int randX = MMain.randomInt(5);
        // Example: width 100 with randX 0 gives the left edge, centerX - 50, and randX 4 gives the
        // right edge, centerX + 50.
        int shotX = centerX - width / 2 + width / 4 * randX;
        int shotY = groundY - height / 2 - randX * (height / 5);
        fireMissile(shotX, shotY);
      }

      // Death animation sequence
      if (deathTimer > 0) {
        // The timer is incremented before the checks, so the first value tested is 2.
        deathTimer++;
        if (deathTimer <= 30) {
          if (deathTimer % 5 == 0) {
            int randX = MMain.randomInt(5);
            int deathX = centerX - width / 2 + width / 4 * randX;
            int deathY = groundY - height / 2 - randX * (height / 5);
            deathEffect.launch(deathX, deathY);

            if (deathTimer == 30) {
              alive = false;
              spawnParticles(6);
              GameScene.audio.playSound(8, false);
            } else if (deathTimer == 20) {
              GameScene.audio.playSound(23, false);
            } else {
              spawnParticles(2);
            }
          } else if (deathTimer == 23) {
            spawnParticles(6);
          } else if (deathTimer == 28) {
            spawnParticles(6);
            GameScene.audio.playSound(57, false);
            explosion.launch(centerX, groundY);
          }
        }
      }
    }

    // Update missile projectiles
    for (int i = 0; i < 3; i++) {
      if (missiles[i].active) {
        missiles[i].update();
        // Active missiles rise 5 pixels per frame after their own update.
        missiles[i].translate(0, -5);
      }
    }

    // Shake animation
    if (shakeType != -1) {
      shakeIndex++;
      // Example: row 0 has 8 entries, so the shake ends after 4 frames and the index resets for
      // the next one.
      if (shakeType < 3 && shakeIndex >= SHAKE_OFFSETS[shakeType].length / 2) {
        shakeType = -1;
        shakeIndex = 0;
      }
    }
  }

  // ---- Public methods ----

  public void spawnParticles(int count) {
    for (int i = 0; i < count; i++) {
      // A busy slot is skipped, not retried, so fewer than count popups may start.
      int idx = MMain.randomInt(5) % 6;
      if (!particles[idx].active) {
        particles[idx].start(centerX, GameConstants.GROUND_Y - height / 2, (byte) 1, (byte) i);
        // The popup frame follows the slot index, so each slot always shows the same image.
        particles[idx].setFrame((byte) idx);
      }
      spawnCount++;
    }
  }

  public void hit(int damage, int effectType) {
    // Adds 0..4 from the global frame counter, so equal hits do slightly different damage.
    int shakeDamage = damage + GameView.stateFrames % 5;
    health -= shakeDamage;
    if (health <= 0) {
      if (type == 0) {
        if (subtype == 2) {
          if (!game.hasBoss) game.setState((byte) 3);
        } else if (subtype == 1) {
          game.setState((byte) 6);
        }
        // Stops further hits on a dying type 0 building from restarting the death sequence or
        // replaying its effects.
        if (deathTimer == 0) {
          deathTimer = 1;
          spawnParticles(6);
          deathEffect.launch(centerX, groundY - height / 2);
          GameScene.audio.playSound(8, false);
          shakeType = 2;
        }
      } else if (type == 4) {
        game.setState((byte) 3);
        alive = false;
        spawnParticles(6);
        deathEffect.launch(centerX, groundY - height / 2);
        GameScene.audio.playSound(23, false);
        GameScene.audio.playSound(57, false);
      } else {
        alive = false;
        spawnParticles(6);
        deathEffect.launch(centerX, groundY - height / 2);
        if (type == 3) {
          game.setUnitSeen(subtype);
        }
        GameScene.audio.playSound(23, false);
        GameScene.audio.playSound(57, false);
      }
    } else {
      // Reactions once health is below maximum
      if (health < maxHealth) {
        if (type == 0) {
          if (subtype == 2) {
            game.canSkip = true;
            // maxHealth is divided before multiplying. Example: 3800/10*3 = 1140.
            if (!game.hasBoss && health < maxHealth / 10 * 3 && !GameView.helpDirty) {
              GameView.setKingHelp(0);
            }
          } else if (game.showTip && health < maxHealth / 10 * 4) {
            game.bannerTimer = 1;
            int helpIdx = 3;
            // stageTheme 0 or 2 shows help 1, 1 or 3 shows help 2, and any other value shows help
            // 3. showTip is cleared so this fires once.
            if (game.stageTheme == 0 || game.stageTheme == 2) {
              helpIdx = 1;
            } else if (game.stageTheme == 1 || game.stageTheme == 3) {
              helpIdx = 2;
            }
            GameView.setKingHelp(helpIdx);
            game.showTip = false;
          }
        } else if (type == 4) {
          game.canSkip = true;
          if (!game.hasBoss && health < maxHealth / 10 * 3 && !GameView.helpDirty) {
            GameView.setKingHelp(15);
          }
        } else if (type == 8) {
          if (MMain.randomInt(6) < 2) {
            game.spawnEnemyUnit((byte) 76, 6, centerX, groundY - 160, -1);
          }
        }

        // Increase fire rate at low health
        if (health < maxHealth / 10 * 2) {
          shotInterval = 5;
        } else if (health < maxHealth / 10 * 3) {
          shotInterval = 10;
        } else if (health < maxHealth / 10 * 4) {
          shotInterval = 20;
        } else {
          shotInterval = health < maxHealth / 10 * 5 ? 30 : health < maxHealth / 10 * 8 ? 40 : -1;
        }
      }
      spawnParticles(1);
      // health is positive here, so this passes 0 or 1.
      game.startShake((byte) (health % 2));
      // Hits of up to 22 damage give the short shake and larger ones the medium shake. The large
      // shake is reserved for a type 0 death.
      shakeType = shakeDamage <= 22 ? (byte) 0 : (byte) 1;
    }
  }

  /**
   * Recomputes maxHealth with the subtype-1 boss formula but leaves health unchanged, so the
   * health bar rescales.
   */
  public void setBitmap(Bitmap bmp) {
    image = bmp;
    maxHealth = 4000 + game.keys * 500;
  }

  public void draw(Canvas g) {
    try {
      if (shakeType != -1) {
        // An index past the row end throws, is caught below, and skips the rest of this frame's
        // body.
        if (shakeType < 3) shakeX = SHAKE_OFFSETS[shakeType][shakeIndex * 2];
        if (shakeType < 3) shakeY = SHAKE_OFFSETS[shakeType][shakeIndex * 2 + 1];
      }
      // Draw building image
      DrawUtils.drawBitmapAligned(g, centerX + shakeX, groundY + shakeY, image, 0, 2);
      // Health bar
      int barY = groundY - image.getHeight() / 2 - 100;
      int barWidth = MMain.scaleValue(130, health, maxHealth);
      DrawUtils.drawUnitStatusBar(g, centerX, barY, game.battleUiBitmaps[0], game.battleUiBitmaps[1], barWidth);
      DrawUtils.drawAlignedDigits(g, centerX, barY - 13, health,
          0, 0.8F, (byte) 0);
    } catch (ArrayIndexOutOfBoundsException ex) {
      ex.printStackTrace();
      System.out.println("Building draw Array Exception");
      System.out.println("vibType::" + shakeType);
    } finally {
      // Flashing overlay
      if (flashing) {
        // Example: frameCount 13 gives 3*50 = 150. Remainders from 5 to 9 give 250 or more and are
        // capped at 250.
        int alpha = frameCount % 10 * 50;
        if (alpha > 250) alpha = 250;
        // Type 1 stops flashing once alpha hits the cap. Other types keep flashing once it is set.
        if (type == 1 && alpha == 250) flashing = false;
        if (effectImage != null) {
          DrawUtils.drawBitmapAlignedAlpha(g,
              centerX + effectOffsetX + shakeX, groundY + effectOffsetY + shakeY,
              effectImage, 0, 0, alpha);
        }
      }
    }
  }

  public void setTurretShot(SpriteFrame[] frames, byte[] params, int[] regions, Bitmap[] bitmaps) {
    // Appends an animation and takes the newest slot right away, as the constructor does.
    game.addAnimation(frames, 0, false, true, 0);
    turretShot = new Monster(game, game.animations[game.animationCount - 1], params, regions, bitmaps, 0);
  }

  /**
   * After this call particles, missiles and the bitmaps are null or recycled, so it must be the
   * last call on this building.
   */
  public void release() {
    try {
      particles = null;
      missiles = null;
      deathEffect = null;
      if (explosion != null) explosion = null;
      if (turretShot != null) {
        turretShot.release();
        turretShot = null;
      }
      if (image != null) image.recycle();
      if (shadow != null) shadow.recycle();
      if (effectImage != null) effectImage.recycle();
      image = null;
      shadow = null;
      effectImage = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      System.gc();
    }
  }

  /**
   * Shifts the building and its active missiles horizontally. Inactive missiles get a fresh
   * position when they are launched.
   */
  public void moveBy(int dx) {
    centerX += dx;
    for (int i = 0; i < 3; i++) {
      if (missiles[i].active) {
        missiles[i].translate(dx, 0);
      }
    }
  }

  /**
   * Uses the first free of the three slots. When all three are flying, the shot is dropped.
   */
  public void fireMissile(int x, int y) {
    for (int i = 0; i < 3; i++) {
      if (!missiles[i].active) {
        missiles[i].launchRising(x, y);
        break;
      }
    }
  }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BattleScene extends BaseScene { 

	public static byte active4;
	public static int[] levels;
	public static int[] levelTargets;
	public static int[] levelScores;
	public static byte activeSlot;
	public static byte activeTarget;
	public static byte activeMode;
	public static int[] slotValues;
	public static Actor[] slots;
	public static int[] slotIndex;
	public static int[] unitStates;
	public static boolean isOnline;
	public static int missCount;
	public static int hitCount;
	public static int[] keyMask;
	public static int hintTime;
	/**
	 * Offsets per slot: hitTestUnit writes each slot's bounds here before getFullBounds fills the
	 * HUD extent, so any caller reading it afterwards sees only the last value written.
	 */
	public static int[] scratchA;
	public static int[] pathBuffer;
	public static boolean autoHint;
	public static int idleTimer;
	public static int[] slotDone_unused_guard_removed_placeholder_never_used;

	public static final void reset() {
		if ( (GameMenuScreen.stage == 2  || GameMenuScreen.stage == 3) && !GameMenuScreen.stageStopped) {
            GameMenuScreen.stopStage();
        }
		
		setPhase(0);
		setCursorVisible(3, false);
		BaseGameCanvas.setKeyMask(keyMask);
		BaseGameCanvas.setKeyRepeat(0);
		buttonImage = null;
		
		if (backColor != null) {
			backColor.reset();
			backColor = null;
		}
		if (hudColor != null) {
			hudColor.reset();
			hudColor = null;
		}
		
		// Clear the per-slot visibility flags.
		for (int s = 0; s < 16; ++s) {
			slotDone[s] = false;
		}
		progress = 0;
		
		BaseScene.releaseScene();
		BaseScene.releaseSlots();
		
		System.gc();
	}
	
	public static final void update(long elapsed) {	
		hintTime-=elapsed;
		if (hintTime<0) hintTime=0;
        int nextState = runFrame(elapsed);
		if (nextState !=0){
			// 2 and 3 end the level.
			if (nextState == 2 || nextState == 3) {
				LevelScript.showMessage(3, 25);
				LevelScript.setRunning(false);
				return;
			} 
			if (!isOnline){
				reset();
				LevelScript.restart();	
			}
		}
	}

	public static final int runFrame(long elapsed ) {		
		// -1 means keep running this frame; any other value from the win or all-clear checks is
		// returned straight away and skips input and drawing.
		int nextState = -1;
	    if (isOnline) {			
			nextState = checkAllClear();
		} else if (!inBattle) {
			BaseScene.updateScene(elapsed);
			nextState = checkWinState();
        }
		if (nextState != -1) {
            return nextState;
        }
			
		decayShake(elapsed);
		hasFocus = false; 			
				
		// Read input in the two steady view modes.
		if (viewMode == VIEW_FULL || viewMode == VIEW_SELECT) {
			updateCamera(elapsed);		
		}	
			
		// Find the selectable slot under the camera point.
		int selected = -1; 
			
		if (hasFocus) {			
			if (inBattle){
				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], camX, camY, 0, 0, nearW, nearH);	
						GameMenuScreen.spriteList[i].update(elapsed);
					}
				}
			
				int[] showBounds = {0,0,0,0};
			
				// Ghost sprites occupy eight consecutive entries starting at LevelScript.ghostL,
				// and ghostStates is indexed from zero relative to that start.
				for (int i = LevelScript.ghostL; i < (LevelScript.ghostL+8); ++i) {
					GameMenuScreen.spriteList[i].getBounds(showBounds);
					// Map pixel bounds into the 0..16384 fixed-point range against a 320 by 240
					// screen; an x of 160 becomes 8192.
					showBounds[0] = (showBounds[0]<<14)/320;
					showBounds[1] = (showBounds[1]<<14)/240;
					showBounds[2] = (showBounds[2]<<14)/320;
					showBounds[3] = (showBounds[3]<<14)/240;
					
					// A ghost is hit when its bounds cover the origin.
					if (showBounds[0] <= 0 && (showBounds[0] + showBounds[2]) >= 0
							&& showBounds[1] <= 0 && (showBounds[1] + showBounds[3]) >= 0
							&& ghostStates[i - LevelScript.ghostL] == 1) {
						ghostStates[i - LevelScript.ghostL] = 0;
						GameMenuScreen.spriteActive[i] = false;
						drawFocusRing(2);
						killCount += 1;
					}						
				}
			}
				
			int[] bounds = pathBuffer;
			selected = pickSlot(camX, camY, bounds);
	
			showPing(camX,camY);
		
			if (!isOnline){
				if (selected != -1) {
					++hitCount;
				} else {
					++missCount;   			 
				}
			}
		}
		if (inBattle){
			battleTimer += elapsed;
			// The level fails when the timer reaches CLEAR_DELAY before eight kills, and it is
			// cleared as soon as eight kills are reached while the script has not yet finished.
			if (battleTimer >= LevelScript.CLEAR_DELAY && killCount < 8){
				battleTimer = 0;
				return 1;
			} else if (killCount >= 8 && !LevelScript.finished) {
				GameMenuScreen.clearSprites();
				reset();				
				LevelScript.endLevel(3,false);
				return 0;
			}
		}
			
		//View-mode tweening.
		if (viewMode == VIEW_TRANSON || viewMode == VIEW_TRANSOFF) {
			modeTimer += elapsed;
			if (modeTimer >= VIEW_TRANSTIME) {
				if (viewMode == VIEW_TRANSOFF) {
					clampCamera(baseX2, boundY);
				}
				setViewMode(viewMode == VIEW_TRANSON ? VIEW_SELECT : VIEW_FULL);
			}
		}

		updateDrift(elapsed);
				
		//adjust if near edge
		focusX = 120;
		focusY = 160;
		int drawX = camX;
		int drawY = camY;
		switch (viewMode) {
			
			case VIEW_FULL:			
				int LEFTt = edgeMarginX;
				int TOPt = edgeMarginY;
				int RIGHTt = MAX_BOUND-edgeMarginX;
				int BOTTOMt = MAX_BOUND-edgeMarginY;  	
				
				if (camX < LEFTt) { 
					drawX = LEFTt;
					// Near an edge the drawn camera stops at the margin and the focus point moves
					// off the 120,160 centre instead, scaled by nearW in 14-bit fixed point.
					focusX = 120 - (((LEFTt-camX)*nearW) >> 14);
				} else if (camX > RIGHTt) { 
					drawX = RIGHTt;
					focusX = 120 + (((camX-RIGHTt)*nearW) >> 14);
				}
				if (camY < TOPt) { 
					drawY = TOPt;
					focusY = 160 - (((TOPt-camY)*nearH) >> 14);
				} else if (camY > BOTTOMt) { 
					drawY = BOTTOMt;
					focusY = 160 + (((camY-BOTTOMt)*nearH) >> 14);
				}		
				// Background and units, then the overlay.
				drawLayer(backColor, drawX, drawY, 120, 160, nearW, nearH);
				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], drawX, drawY, 120, 160, nearW, nearH);
						GameMenuScreen.spriteList[i].update(elapsed); 
					}
				}
				
				// The HUD is drawn with the unclamped camera and the shifted focus, so it keeps
				// moving while the background is held at the edge.
				drawLayer(hudColor, camX, camY, focusX, focusY, farW, farH);	
				
				backColor.update(elapsed);
				hudColor.update(elapsed);
				computeTransform(hudColor);
				break;	
				
			case VIEW_SELECT: 
				drawLayer(hudColor, camX, camY, focusX, focusY, viewWidthB, viewHeightB);
				hudColor.update(elapsed);
				computeTransform(hudColor);

				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], camX, camY, focusX, focusY, viewWidthB, viewHeightB);
						GameMenuScreen.spriteList[i].update(elapsed); 
					}
				}
				break;
				
			case VIEW_TRANSON:
			case VIEW_TRANSOFF:
				// Tweening range.
				int amount = ((toScale-fromScale)*modeTimer)/VIEW_TRANSTIME; 
				int curZoom = (viewMode == VIEW_TRANSON ? fromScale+amount : toScale-amount);

				// Width of the HUD scaled to a 320 base from its aspect ratio in 14-bit fixed
				// point; 240 by 320 gives 320*12288, and the second >>14 below removes the extra
				// fixed-point factor.
				int hudwidth = 320 * ((hudColor.width<<14)/hudColor.height);

				// The widening to long is needed because hudwidth already carries one 14-bit
				// factor, so hudwidth*curZoom overflows an int at ordinary zoom values.
				int currentZoomX = ((int) (((long)hudwidth*curZoom)>>14))>>14;
				int currentZoomY = ((320*curZoom)>>14);

				if (viewMode == VIEW_TRANSOFF) {
					clampCamera(baseX2, boundY);
				}	
				
				drawLayer(hudColor, camX, camY, focusX, focusY, currentZoomX, currentZoomY);	
				hudColor.update(elapsed);	
				computeTransform(hudColor);	
										
				for (int i = 0; i < GameMenuScreen.spriteList.length; ++i) {
					if (GameMenuScreen.spriteActive[i]) {
						drawLayer(GameMenuScreen.spriteList[i], camX, camY, focusX, focusY, currentZoomX, currentZoomY);
						GameMenuScreen.spriteList[i].update(elapsed);
					}
				}
				break;

			default:
				break;
		}
				
		// All 16 slots have to be updated before finishSlotUpdate, and updateSlots and
		// pickNearestTarget read the bounds those updates produce.
		for (int i = 0; i < 16; ++i) {
			BaseScene.updateSlot(elapsed, i);
		}
		BaseScene.finishSlotUpdate();
		
        updateSlots();
		pickNearestTarget();   
        // This has to be recorded after updateSlots, which compares it with viewMode to skip the
        // frame on which the mode changed.
        prevViewMode = viewMode;
				
		advance(active4, elapsed);

		if (autoHint){
			if(levels[active4] == 0) { 
				idleTimer += elapsed;
				if (idleTimer >= 5000) {
					idleTimer = 0;
					LevelScript.showMessage(3, 70);
				}
			} else {
				idleTimer = 0;
			} 
		}

		GameMenuScreen.updateBlink(elapsed);
			
		return 0;
	}			

	public static final void drawLayer(ShapeAnimation img, int camX, int camY, int px, int py, int w, int h) {
		img.setViewport(px - ((camX * w) >> 14), py - ((camY * h) >> 14), w, h);
    }
	
    public static final void setViewMode(int mode) {
		viewMode = mode;
		switch (viewMode) {            
			case BattleScene.VIEW_SELECT:
				randomizeDrift();
				retargetTimer = 200;
				resetIntroTimer();
				return;

			case BattleScene.VIEW_TRANSON: 
			case BattleScene.VIEW_TRANSOFF:
				modeTimer = 0;
				break;

			default:
				break;
		}
    }
		
	public static final void updateCamera(long millis) {
		int newx = 0;
		int newy = 0;
		int highx = 0;
		int highy = 0;
		int lowx = 0;
		int lowy = 0;
		// Pan bounds for the current view mode.
		int Mboundx = baseX2;
		int Mboundy = boundY;
		if(viewMode == VIEW_FULL){
			Mboundx = baseX2;
			Mboundy = boundY;
			lowx = ptX0;
			lowy = ptY0;
			highx = ptX1;
			highy = ptY1;
		} else if(viewMode == VIEW_SELECT){
			Mboundx = baseY2; 
			Mboundy = boundY2;
			lowx = ptX2;
			lowy = ptY2;
			highx = ptX3;
			highy = ptY3;
		}
        
		// Pan speed eases from the low to the high value while a direction is held.
		newx = lowx+(((highx-lowx)*frameIndex)/TWEEN_RATE);                
		newy = lowy+(((highy-lowy)*frameIndex)/TWEEN_RATE);        
			
		// Key input.
		boolean rawData = false;
		boolean fired = false;
		boolean doneUp = false;
		boolean doneDown = false;
		boolean doneLeft = false;
		boolean doneRight = false;
		// Each direction is applied at most once per frame; the done flags keep a diagonal key and
		// a straight key from panning the same axis twice.
		for (int i = 0; i < BaseGameCanvas.keyCount; i+=1) {
			int pressedMask = BaseGameCanvas.readyKeys[i];
			switch (pressedMask) {
			case 1:
				advanceLevel(active4);
				break;
			case 2:
				if (!doneUp && !doneLeft) {
					panY_3(millis, newy, Mboundy);
					panX_3(millis, newx, Mboundx);
					doneLeft = true;
					doneUp = true;
				}
				break;
			case 8:
				if (!doneUp && !doneRight) {
					panY_3(millis, newy, Mboundy);
					panX_1(millis, newx, Mboundx);
					doneRight = true;
					doneUp = true;
				}
				break;
			case 128:
				if (!doneDown && !doneLeft) {
					panY_1(millis, newy, Mboundy);
					panX_3(millis, newx, Mboundx);
					doneLeft = true;
					doneDown = true;
				}
				break;
			case 512:
				if (!doneDown && !doneRight) {
					panY_1(millis, newy, Mboundy);
					panX_1(millis, newx, Mboundx);
					doneRight = true;
					doneDown = true;
				}
				break;
			// Firing needs a fresh press: fireLock holds the previous frame's fire state, so a
			// held key costs levels[3] only once.
			case 6176:
				fired  = true;
				if ((!fireLock)  &&  (levels[active4] != 0)){					
					levels[3]-=1;
					tryAdvance(3);
					hasFocus = true;
					triggerShake(camX,  camY);
					if (!inBattle) {
						BaseScene.doMusic();
					}	
				}
				break;
			case 262144:
				if (GameMenuScreen.isPaused) { break; }
				if (GameMenuScreen.screenKind == 6) {
					GameMenuScreen.screenKind = 0;
				}
				rawData = true;
				if (!awaitingInput && (viewMode == VIEW_FULL || viewMode == VIEW_SELECT)) {
					setViewMode(viewMode == VIEW_FULL ? VIEW_TRANSON : VIEW_TRANSOFF);
				}
				resetIdle();
				// centerY and cameraX keep the pan position for X and Y respectively; the toggle
				// copies the current camera into them so panning carries on from there.
				centerY = camX;
				cameraX = camY;
				break;
			case 524304:
				if (!doneLeft) {
					panX_3(millis, newx, Mboundx);
					doneLeft = true;
				}
				break;
			case 1048640:
				if (!doneRight) {
					panX_1(millis, newx, Mboundx);
					doneRight = true;
				}
				break;
			case 2097156:
				if (!doneUp) {
					panY_3(millis, newy, Mboundy);
					doneUp = true;
				}
				break;
			case 4194560:
				if (!doneDown) {
					panY_1(millis, newy, Mboundy);
					doneDown = true;
				}
				break;
			default:
				break;
			}
		}

		// Releasing every direction sets the pan speed back to its low value.
		if (!doneUp && !doneDown && !doneLeft && !doneRight) {
			frameIndex = 0;
		} else {
			frameIndex += millis;
			if (frameIndex > TWEEN_RATE) {
				frameIndex = TWEEN_RATE;
			}
		}
		// Both latches take this frame's key state, so each is cleared on the first frame without
		// the key.
		awaitingInput = rawData;
		fireLock = fired;
	}
	
	//In all pans, Apply and clamp.	 
    public static final void panY_3(long millis, int panRate, int bound) {
        // panRate is in units per second; at 100 and 50 ms the pan is 5 units. The clamp keeps it
        // within bound of each edge of 0..MAX_BOUND.
        cameraX -= (panRate * millis) / 1000;
        if (cameraX < bound) {
            cameraX = bound;
        }
        camY = cameraX;
    }
		
    public static final void panY_1(long millis, int panRate, int bound) {
        cameraX +=(panRate * millis) / 1000;
        if (cameraX > MAX_BOUND-bound) {
            cameraX = MAX_BOUND-bound;
        }
        camY = cameraX;
    }
		
    public static final void panX_3(long millis, int panRate, int bound) {
        centerY -= (panRate * millis) / 1000;
        if (centerY < bound) {
            centerY = bound;
        }
        camX = centerY;
    }
		
    public static final void panX_1(long millis, int panRate, int bound) {
        centerY += (panRate * millis) / 1000;
        if (centerY > MAX_BOUND-bound) {
            centerY = MAX_BOUND-bound;
        }
        camX = centerY;
    }
	
   	/**
   	 * Restores both the pan position and the drawn camera to the bounded range, so drift and
   	 * panning start again from the same point.
   	 */
   	public static final void clampCamera(int boundX, int boundY) {
        if (centerY < boundX) {
        	camX = boundX;
        	centerY = boundX;
        } else if (centerY > MAX_BOUND-boundX) {
        	camX = MAX_BOUND-boundX;
        	centerY = MAX_BOUND-boundX;
        }
        if (cameraX < boundY) {
        	camY = boundY;
            cameraX = boundY;
        } else if(cameraX > MAX_BOUND-boundY) {
        	camY = MAX_BOUND-boundY;
       		cameraX = MAX_BOUND-boundY;
        }
    }
	
	//Refresh slot information.
	public static final void updateSlots() {
		// Skip while the view mode is changing.
		if (viewMode != prevViewMode) { return; }
		progress = 0;
		for (int s = 0; s < 16; ++s) {
			slotDone[s] = isSlotOnScreen(s);
			if (slotDone[s] && BaseScene.isSlotUsed(s) && BaseScene.isSlotEnabled(s)) {
				++progress;
			}
		}
    }
	
	public static final int distToFocusSq(int x, int y) {
        int dx = focusX - x;
        int dy = focusY - y;
        return dx*dx + dy*dy;
    }
	
	public static final boolean isSlotOnScreen(int allSlot) {
		int slotIdx = slotIndex[allSlot];
		// Slot unused.
		if (slotIdx == -1 || unitStates[allSlot] == 4) { 
			return false;
		}
		Actor cur = slots[slotIdx];
		// Get bounds.
		int[] boundsBuf = BattleScene.boundsBuf;
		cur.getBounds(boundsBuf);
		//get FOV
		int vSize = 240;
		if (viewMode == VIEW_FULL) {
			vSize = 80;
		} 
		int x0 = boundsBuf[0];
		int y0 = boundsBuf[1];
		int x1 = boundsBuf[0]+boundsBuf[2]-1;
		int y1 = boundsBuf[1]+boundsBuf[3]-1;			
		return (x1 >= (focusX - (vSize >> 1)) &&
                x0 <= (focusX + (vSize >> 1)) &&
                y1 >= (focusY - (vSize >> 1)) &&
                y0 <= (focusY + (vSize >> 1)));    
    }
	
	public static final void pickNearestTarget() {
	 	if (progress > 0) {
            targetIndex = -1;
            return;
        }

        // Find the nearest slot.
        int best_i = -1;
        int smallest = -1;
        int sx = 0;
        int sy = 0;

        for (int s = 0; s < 16; ++s) {
            int slotIdx = slotIndex[s];
            if (slotIdx != -1 &&
                BaseScene.isSlotUsed(s) && BaseScene.isSlotEnabled(s) && !slotDone[s]) {
                Actor slot = slots[slotIdx];
                int[] scratchA = probeBuf;

                // Anchor 2 is preferred when it exists, otherwise the slot centre is used as its
                // position.
                if (!slot.getAnchor(2, scratchA)) {
                    slot.getCenter(scratchA);
                }

                int center_x = scratchA[0];
                int center_y = scratchA[1];
                int distSq = distToFocusSq(center_x, center_y);

                if (smallest == -1 || distSq < smallest) {
                    best_i  = s;
                    smallest = distSq;
                    sx = center_x;
                    sy = center_y;
                }
            }
        }

        // Remember the nearest.
        targetIndex = best_i;
        if (best_i == -1) { return; }

        // Determine the direction toward that slot.
        int toX = sx - focusX;
        // Y is negated because screen Y points down, so the angle comes out counter-clockwise.
        int toY = -(sy - focusY);

        // Convert to an angle (degrees).
        int newangle = BaseGameCanvas.angleOf(toX, toY);

        // Normalize to [0,360).
        while (newangle < 0) { newangle += 360; }
        while (newangle >= 360) { newangle -= 360; }
        angle2 = newangle;
	}	

	//--------------------------------------------------------------------------
	// Modulates movement.
	//--------------------------------------------------------------------------
	
	// Initialize movement parameters to random values.
	public static final void randomizeDrift() {
        int newXV = GameMenuScreen.randomInRange(D_MINVEL, D_MAXVEL);
        int newXA = GameMenuScreen.randomInRange(D_MINACCEL, D_MAXACCEL);
        int newYV = GameMenuScreen.randomInRange(D_MINVEL, D_MAXVEL);
        int newYA = GameMenuScreen.randomInRange(D_MINACCEL, D_MAXACCEL);
		int rateTime = GameMenuScreen.randomInRange(D_MINDELTA, D_MAXDELTA);

        // Randomly choose movement direction for each component.
	    // Use a bias to stay closer to base.
        int thrX = (camX*100)/(centerY);
		int rnd = GameMenuScreen.randomInRange(0, 100);
        int dir = ((centerY-camX) > 0 ? 1 : -1);
 
        if (rnd < thrX) {
            dirX = dir;  // Move towards origin.
        }

        thrX = (camY*100)/(cameraX);
		rnd = GameMenuScreen.randomInRange(0, 100);
        dir = ((cameraX-camY) > 0 ? 1 : -1); 

        if (rnd < thrX) {
            dirY = dir;  // Move towards origin.
        }

		//convert to fixed pt.
        velX = (newXV <<14)/viewWidthB;
        velY = (newYV <<14)/viewHeightB;
        accX = (newXA <<14)/viewWidthB;
        accY = (newYA <<14)/viewHeightB;
	
        elapsed2 = 0;
        // Stage duration in 14-bit fixed-point seconds; 1000 ms gives 16384, matching the units of
        // elapsed2.
        driftLimit = (rateTime << 14)/1000;
	}
	
    private static final int D_MAXVEL    = 15;
    /**
     * The acceleration range is -5..-1, so the drift always slows down during a stage; velocity is
     * kept at 0 or above.
     */
    private static final int D_MAXACCEL    = -1;

    // Random min/max values for movement.
    private static final int D_MINVEL = 1;
    private static final int D_MINACCEL = -5;

    // Random duration of each stage.
    private static final int D_MINDELTA   = 500;
    private static final int D_MAXDELTA   = 2000;

	public static final void initWander() {
		// Jitter range of a quarter to three quarters of a view pixel in fixed point; with a width
		// of 240 that is 68 to 204.
		wanderMinX = 16384/viewWidthB;
		wanderMaxX = 49152/viewWidthB;
		wanderMinY = 16384/viewHeightB;       
		wanderMaxY = 49152/viewHeightB;
		retargetTimer = 200;		
	}
		
    public static int retargetTimer;
    public static int wanderMinX;
    public static int wanderMaxX;
    public static int wanderMinY;
    public static int wanderMaxY;
	
	// Delay before the idle drift starts.
    public static final void resetIntroTimer() {
	   introTimer = I_TIME;
    }

    public static int introTimer;
    public static int idleAccum;

    private static final int I_TIME =  3000;
    private static final int I_MAXID_1 =  2000;
	
	public static final void updateDrift(long millis) {
		if (!introActive) { return; }
		introTimer -= millis;
        if (introTimer > 0) { return; }
           	
		idleAccum += millis;
        // Each 2000 ms of accumulated idle time widens rateScale by one step.
        if (idleAccum > I_MAXID_1) decayIdle();	 
            
		introTimer = 0;

		int ox = camX; 
		int oy = camY;
		
		// Time in the current drift stage, fixed point.
		elapsed2 += (int) (millis << 14)/1000;
			
		// Get new random parameters if the time has been reached.
		if (elapsed2 >= driftLimit) {
			randomizeDrift();
		}
					
		int snX = 0;
		int snY = 0;

		retargetTimer -= millis;

        // Periodic random jitter.
        if (retargetTimer <= 0) {
            retargetTimer = 200;
            snX = GameMenuScreen.randomInRange(wanderMinX, wanderMaxX) *(GameMenuScreen.randomInRange(0,1) > 0 ? 1 : -1);
            snY = GameMenuScreen.randomInRange(wanderMinY, wanderMaxY) * (GameMenuScreen.randomInRange(0,1) > 0 ? 1 : -1);

			camX += snX;
			camY += snY; 
        }
       
		// Update velocity using current acceleration.
		int elapsedFP = elapsed2;
		// The long casts are needed because both factors are 14-bit fixed point and their product
		// does not fit in an int.
		velX += ((((long)accX * (long)elapsedFP)) >> 14);
		velY += ((((long)accY * (long)elapsedFP)) >> 14);
		
		// Don't move in negative direction.
		if (velX < 0) velX = 0;
		if (velY < 0) velY = 0;

		// Move the camera.
		int deltaX = ((int)(((long)velX * (long)elapsedFP) >> 14))
			*	dirX;
		int deltaY = ((int)(((long)velY * (long)elapsedFP) >> 14))
			*	dirY;
		
		camX += deltaX; 
		camY += deltaY;
			
		int focusRate = rateScale;
				
		// Each axis is reverted on its own when the drift goes more than rateScale away from the
		// pan position.
		if(((centerY-camX) > 00 ? (centerY-camX) : - (centerY-camX)) > focusRate) {
			// revert to last 'safe' camera origin. 
	   	    camX = ox;
        }
	 	if(((cameraX-camY) > 00 ? (cameraX-camY) : - (cameraX-camY)) > focusRate) {
			// revert to last 'safe' camera origin. 				 
			camY = oy;
        }

		int idleW = baseX2;
        int idleH = boundY;        
		if (viewMode != VIEW_FULL)  {
            idleW = baseY2;
            idleH = boundY2;
        }

		if (camX < idleW) {
			camX= idleW; 
		}
		else if (camX > (MAX_BOUND-idleW)) {
			camX= (MAX_BOUND-idleW); 
		}
		if (camY < idleH) {
			camY= idleH; 
		}
		else if (camY > (MAX_BOUND-idleH)) {
			camY= (MAX_BOUND-idleH); 
		}
	}	
	
	// Widen the allowed drift distance.
	public static final void decayIdle() {
		idleAccum -= I_MAXID_1;
		// rateScale grows by a quarter of the far view each time, up to 1.5 times its width (98304
		// = 6*16384).
		if (rateScale < 98304/farW) { 
			rateScale += 16384/farW;
		}
    }

	public static final void resetIdle() {
		idleAccum = 0;
        rateScale = 1;
		// After a zoom-out the drift starts again after 3 s, and after any other input after 6 s.
		introTimer = (viewMode == VIEW_TRANSOFF ? I_TIME : 2*I_TIME);
    }
	
    // Idle-drift parameters
	public static int dirX, dirY; 		// Direction of movement: -1, 0, or 1
	public static int rateScale;		// Max distance from the target point
	public static int velX, velY; 		// Current velocity in fixed point.
	public static int accX, accY;      // Current acceleration in fixed point.
	public static int elapsed2; 		// Time elapsed in the current stage, fixed point.
	public static int driftLimit;      // Randomly set stage duration.
	
	//--------------------------------------------------------------------------
	// Rendering
	//--------------------------------------------------------------------------
	
	public static final void showPing(int x, int y) {
		bonusTimer = 250;
        pingX = x;
        pingY = y;
        buttonState = randomBit();
	}
	
	public static final void drawPing(Graphics G) {
		if (bonusTimer > 0) {
			int[] scratchA = probeBuf;
			Actor.mapToScreen(hudColor, pingX, pingY, scratchA);
			drawCursor(G, scratchA[0], scratchA[1], buttonState);
		}
    }
 
	/**
	 * Returns the first of the 16 slots under the point, or -1 if none is. A type-0 hit that is
	 * also inside the HUD returns -1 instead of the slot.
	 */
	public static final int hitTestUnit(int fx, int fy, int[] offsets) {
        int[] bounds = scratchA;
        hudColor.getFullBounds(bounds);

        for (int s = 0; s < 16; ++s) {
            int slotIdx = slotIndex[s];
            if (slotIdx == -1) { continue; }
            Actor slot = slots[slotIdx];

            boolean hit = false;

            if (slot.hasHitMask()) {
                slot.hitTest(fx, fy, offsets);
                hit = (BaseScene.countHits(offsets) > 0);
            }  else {
				// Slots without a hit mask use a rectangle test in which the right and bottom
				// edges are excluded, and the offsets are given fixed values.
				int[] tmpBounds = new int[4];
                BaseScene.getSlotBounds(s, tmpBounds);
                hit = (fx >= tmpBounds[0] && fx < tmpBounds[0]+tmpBounds[2] &&
                       fy >= tmpBounds[1] && fy < tmpBounds[1]+tmpBounds[3]);
                offsets[0] = 2;
                offsets[1] = -1;
			}

            if (hit) {
                int type = BaseScene.getSlotType(s);
                if (type == 0 && hudColor.contains(fx, fy)) {
					return -1;
                }
				return s;
            }
        }

        return -1;
    }
		
	public static int angle2;
	public static int targetIndex;
	public static int viewMode, prevViewMode;	
	// View modes.
	public static final int VIEW_FULL   		= 0;
	public static final int VIEW_SELECT   = 1;
	public static final int VIEW_TRANSON  		= 2;
    public static final int VIEW_TRANSOFF  		= 3; 
	
	public static boolean hasFocus;

    // Scrolling parameters
	public static int fromScale, toScale;

    // View transitions
	private static final int VIEW_TRANSTIME   = 300;

	//tween time
	private static final int TWEEN_RATE   = 200;
	public static int modeTimer;
  
    public static int farW, farH;
	public static int nearW, nearH;
	public static int viewWidthB, viewHeightB;	
    public static int baseX2, boundY;
	public static int baseY2, boundY2;

    // Pan speed range per view mode.
	public static int frameIndex;
    public static int ptX0;
	public static int ptY0;
	public static int ptX2;
	public static int ptY2;
    public static int ptX1;
	public static int ptY1;
	public static int ptX3;
	public static int ptY3;
    public static int focusX;	
    public static int focusY;
	public static boolean introActive;
	public static int pingX, pingY;
	public static byte buttonState;

    public static boolean awaitingInput;
	public static boolean fireLock;
    public static int cameraX, centerY;

	public static long battleTimer;
	public static boolean inBattle;
	public static int killCount;
	public static byte[] ghostStates;
	private static final int MAX_BOUND = (16384);

	public static ShapeAnimation hudColor;
    public static ShapeAnimation backColor;
	
 	// Camera coordinates.
 	public static int camX, camY;	
	public static int edgeMarginX;
    public static int edgeMarginY;

	public static int bonusTimer;

	public static Image buttonImage;

	public static boolean[] slotDone;
	public static int progress;
	public static int[] boundsBuf;
	public static int[] probeBuf;

	public static boolean sceneReady;
	public static boolean sceneLoaded;
	public static boolean scenePaused;
	public static boolean sceneVisible;
	public static boolean sceneActive;
	public static boolean sceneDirty;
	public static int[] slotOrder;
	public static int[][] slotGrid;
	public static boolean slotsDirty;
	public static byte sceneStage;
	public static boolean overlayVisible;
	public static boolean overlayDirty;
	public static ShapeAnimation overlayShape;
	public static boolean[] slotFlags;
	public static long[] slotTimes;
}

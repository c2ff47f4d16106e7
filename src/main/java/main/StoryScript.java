/*
 * Runs scripted story scenes: loadStory puts a table of short rows into GameState, and process
 * walks it one group of rows per call, executing each row's opcode once and then polling its wait
 * condition. Column 0 of a row holds the opcode, columns 1 to 5 its arguments, column 6 (read on
 * the group's first row) the group size, and column 7 a status of 0 for not started, 1 for started
 * and waiting, or 99 for done. triggerEvent only records a scene number, and execute performs the
 * load later. startCapture and endCapture drive a separate prompt that copies an actor into actor
 * slot 3 and is refused while a script runs. load builds GameState.actorData for a stage and sizes
 * BattleManager to it.
 */
package main;

public final class StoryScript {
	
  /**
   * Any of Actor 0's type or state being nonzero resets it with setType, choosing the (0, 4) form
   * plus hasHit when its floorType is 1 and (0, 0) otherwise; an actor whose type and state are
   * both 0 is left alone.
   */
  static void loadStory(int num) {
	// A missing table leaves the previous table, scriptBusy and event index in place.
	short[][] table = Engine.Loader.loadTable("/story_data/s" + num + ".bin");
	if (table == null) {
	  return;
	}
	GameState.storyEvents = table;

	// Starting at row 0 with scriptBusy set is what lets process pick the new table up on its next
	// call.
	GameState.eventIndex = 0;
	GameState.scriptBusy = true;

	Actor a = GameState.actors[0];
	if ((a.type != 0) ||
	    (a.state != 0)) {
	  if (a.floorType == 1) {
	    a.setType(0, 4);
	    a.hasHit = true;
	  }
	  else {
	    a.setType(0, 0);
	  }
	}
  }
  /**
   * Scene number recorded by triggerEvent; it is only meaningful while storyPending is true.
   */
  int pendingStory = 0;
  boolean storyPending = false;
  /**
   * Lets a scene be requested at any time but loaded only at the point where this is called, so
   * the event table is never swapped in the middle of process.
   */
  final void execute() {
	if(storyPending) {
      loadStory(pendingStory);
	  storyPending = false;
	}
  }
  /**
   * Only records the request; if it is called twice before execute, the later scene replaces the
   * earlier one and just that one is loaded.
   */
  final void triggerEvent(int scene) {
	  storyPending = true;
	  pendingStory = scene;
  }



  final void process() {
    // With no scene loaded, storyEvents may be null, so this return must stay ahead of any table
    // access.
    if (!GameState.scriptBusy) {
      return;
    }

    // Stays true only if every row in the group reaches status 99 during this call.
    boolean scriptDone = true;
    // The group size comes from the first row's column 6; with eventIndex 4 and a count of 3, rows
    // 4, 5 and 6 are handled together.
    short count = GameState.storyEvents[GameState.eventIndex][6];
	int i;
    for(i = GameState.eventIndex;
        i < GameState.eventIndex + count;
        i++) {
      
      // Status 0 means the row has not been started, so its action runs; rows already at 1 or 99
      // skip straight to the wait check.
      if (GameState.storyEvents[i][7] == 0) {
        switch(GameState.storyEvents[i][0]) {

		case 1: //Clear message, set scene
		  showMessage(null);
          // The message is cleared before returnState is taken from column 2.
          GameState.returnState = GameState.storyEvents[i][2];
          GameState.storyEvents[i][7] = 99;
		  break;
          
        case 2: //Open gate GATE SPAWN
          openGate(GameState.storyEvents[i][1], GameState.storyEvents[i][2]);
          GameState.storyEvents[i][7] = 99;
		  break;

        case 3:
          GameState.storyEvents[i][7] = 99;
          break;

        case 4:
          GameState.storyEvents[i][7] = 99;
		  break;

        case 5:
          GameCanvas.startDialog(GameState.storyEvents[i][1], GameState.storyEvents[i][2]);
          GameState.storyEvents[i][7] = 99;
          break;

        case 6: //Set actor animation ACTOR TYPE LOOPS(0 = yes) STATE, optionally stopping it
          setActorPath(GameState.storyEvents[i][1],
                   GameState.storyEvents[i][2],
                   GameState.storyEvents[i][3] == 0,
                   GameState.storyEvents[i][4], i);
          // Column 5 equal to 1 also stops the actor by setting hasHit and zeroing velX.
          if (GameState.storyEvents[i][5] == 1) {
            GameState.actors[GameState.storyEvents[i][1]].hasHit = true;
            GameState.actors[GameState.storyEvents[i][1]].velX = 0;
          }

          // Status 1 is not cleared by the wait switch below, whose default case leaves it as is;
          // the row index i has been stored in the actor's scriptIndex.
          GameState.storyEvents[i][7] = 1;
          break;

        case 7: //Walk character to X: ACTOR X RELATIVE_TO ADJUSTMENT
          // A positive column 3 names an actor (one-based) to walk relative to, and column 2 is
          // overwritten with that actor's whole-unit X plus column 4; e.g. a posX of 25600 (100
          // after >>8) with column 4 of -20 gives a target of 80.
          if (GameState.storyEvents[i][3] > 0) {
            GameState.storyEvents[i][2] = (short)((GameState.actors[GameState.storyEvents[i][3]-1].posX>>8)+GameState.storyEvents[i][4]);
          }          
          
          setActorWalkTo(GameState.storyEvents[i][1], GameState.storyEvents[i][2], i);
          GameState.storyEvents[i][7] = 1;
          break;

        case 8: //Walk character to Y: ACTOR Y RELATIVE_TO ADJUSTMENT
          // Same relative rule as opcode 7, but it uses posY and so the target is a Y value.
          if (GameState.storyEvents[i][3] > 0) {
            GameState.storyEvents[i][2] = (short)((GameState.actors[GameState.storyEvents[i][3]-1].posY>>8)+GameState.storyEvents[i][4]);
          }          

          setActorWalkToVertically(GameState.storyEvents[i][1], GameState.storyEvents[i][2], i);
          GameState.storyEvents[i][7] = 1;
          break;

        case 9: //Actor facing ACTOR DIRECTION
          setActorActive(GameState.storyEvents[i][1], GameState.storyEvents[i][2] == 1);
          GameState.storyEvents[i][7] = 99;
          break;

        case 10: // Actor inLogic ACTOR YES/NO
          setInLogic(GameState.storyEvents[i][1], GameState.storyEvents[i][2] == 1);
          GameState.storyEvents[i][7] = 99;
          break;

        case 11: //Clear actor flags
          clearWalking(GameState.storyEvents[i][1]);
          GameState.storyEvents[i][7] = 99;
          break;          

        case 12: //Set control mode
          // Values 0 and 2 fade out and set dialogSelect to 0, while 1 and 3 fade in and set it to
          // 2; any other value skips both branches and leaves column 7 untouched.
          switch(GameState.storyEvents[i][1]) {
          case 0:
          case 2:
            Engine.Painter.fadeOut();
            GameCanvas.dialogSelect = 0;
            GameState.storyEvents[i][7] = 99;
            break;

          case 1:
          case 3:
            Engine.Painter.fadeIn();
            GameCanvas.dialogSelect = 2;
            GameState.storyEvents[i][7] = 99;
            break;

          }
          break;

        case 13: //Music, ignored unless positive
          if (GameState.storyEvents[i][1] > 0) {
            cMIDlet.instance.playMusic(GameState.storyEvents[i][1]);
          }
          GameState.storyEvents[i][7] = 99;
          break;

        case 14: //Set UI state
          GameState.state = GameState.storyEvents[i][1];
          GameState.storyEvents[i][7] = 99;
          break;

        case 15: //move to ACTOR X Y FOCUS TARGET_ACTOR
          // A positive column 5 snaps the actor onto actor (column 5 - 1); otherwise columns 2 and
          // 3 are used as whole-unit X and Y.
          if (GameState.storyEvents[i][5] > 0) {
            setPositionToActor(GameState.storyEvents[i][1], GameState.storyEvents[i][5] - 1);
          }
          else {
            setPositionTo(GameState.storyEvents[i][1], GameState.storyEvents[i][2], GameState.storyEvents[i][3]);
          }

          // BattleManager.focus is called for a positive column 4, after the move, so it sees the
          // new position.
          if (GameState.storyEvents[i][4] > 0) {
            BattleManager.focus(true, GameState.actors[GameState.storyEvents[i][1]]);
          }
          GameState.storyEvents[i][7] = 99;
          break;

        case 16:
          GameState.eventFlag = true;
          GameState.storyEvents[i][7] = 99;
          break;

        case 17:
          GameState.storyEvents[i][7] = 99;
          break;

        case 18: //Stop MC motion on map
          GameState.actors[0].velX = 0;
          GameState.storyEvents[i][7] = 99;
          break;

        case 19: //Set actor active, 0 == active
          // The flag is inverted relative to the argument: 0 makes the actor active and any other
          // value makes it inactive.
          GameState.actors[GameState.storyEvents[i][1]].active = (GameState.storyEvents[i][2] == 0) ? true : false;
          GameState.storyEvents[i][7] = 99;
          break;

        case 20:
          ItemStore.addPower(0, 50);
          GameState.storyEvents[i][7] = 99;
          break;

		case 21: //Battle, waits while inputs are locked
		  BattleManager.startBattle(GameState.storyEvents[i][1], GameState.storyEvents[i][2], GameState.storyEvents[i][3] == 0);
		  // Status 1 hands the row to the wait switch, which finishes it once GameState.frozen is
		  // false.
		  GameState.storyEvents[i][7] = 1;
		  break;

		case 22: //Waits while inputs are locked
          BattleManager.startBattle();
          GameState.storyEvents[i][7] = 1;
          break;

		case 23: //Wait on battle state N
          // The row stays at status 0 until the wave check passes, so it is re-checked in this
          // first switch on every call.
          if (BattleManager.isWaveDone(GameState.storyEvents[i][1])) {
            GameState.storyEvents[i][7] = 99;
          }
		  break;


        case 24: //Wait until stopped
          if (BattleManager.isStopped()) {
            GameState.storyEvents[i][7] = 99;
          }
          break;

        case 25: //Clear message buffer
          GameCanvas.flowerHud.clear();
          GameState.storyEvents[i][7] = 99;
		  break;

        case 26: //Message portrait
          GameCanvas.flowerHud.openDetail(GameState.storyEvents[i][1]);
          GameState.storyEvents[i][7] = 99;
		  break;

        case 27: 
          // Column 2 is narrowed to a byte before it is stored in eventCounters.
          ItemStore.eventCounters[GameState.storyEvents[i][1]] = (byte) GameState.storyEvents[i][2];
          GameState.storyEvents[i][7] = 99;
		  break;

		case 28:
          GameCanvas.flowerHud.setFlowerPhase(GameState.storyEvents[i][1], GameState.storyEvents[i][2]);
          GameState.storyEvents[i][7] = 99;
		  break;

		case 29:

          GameCanvas.flowerHud.queueMessage(GameText.texts[GameState.storyEvents[i][1]]);
          GameState.storyEvents[i][7] = 99;
          break;

        case 30: //Wait for msg
          GameCanvas.flowerHud.showDamage(GameState.storyEvents[i][2], GameState.storyEvents[i][1]);
          // The HUD receives the row index through selectedIndex, and the row itself is left at
          // status 1.
          GameCanvas.flowerHud.selectedIndex = i;
          GameState.storyEvents[i][7] = 1;
          break;

        case 31: //Set actor targets ACTOR DIR STATE
          setActorPathTo(GameState.storyEvents[i][1],
                         GameState.storyEvents[i][2],
                         GameState.storyEvents[i][3], i);

          GameState.storyEvents[i][7] = 1;
          break;

        case 32: //Set paused true / false
          GameState.actors[GameState.storyEvents[i][1]].paused = (GameState.storyEvents[i][2] == 1);
          GameState.storyEvents[i][7] = 99;
          break;

        case 33: //Wait until key is pressed, index 0 does not wait
          // Column 1 picks the key option, and the same index selects a mask from keys here and
          // from the copy in the wait switch.
          short keyCode = GameState.storyEvents[i][1];

          // Each entry is a key bit mask; entry 0 is zero, and that is the option that does not
          // wait.
          int[] keys = new int[] { 0,
            0x8000,
            0x10000,
            0x0404,
            0x0900,
            0x1010,
            0x2040,
            0x4020,

            0x0001,
            0x0002,
            0x0004,
            0x0008,
            0x0010,
            0x0020,
            0x0040,
            0x0080,
            0x0100,
            0x0200,
            0x40000,
            0x80000,
            0xC020
          };

          GameCanvas.expectKeys(keys[keyCode]);
          // Option 0 finishes at once; this break leaves the switch, so the row is skipped by the
          // wait check because its status is 99.
          if (GameState.storyEvents[i][1] == 0) {
            GameState.storyEvents[i][7] = 99;
            break;
          }
          GameState.storyEvents[i][7] = 1;
          break;

        case 34:
          cMIDlet.instance.stopSounds();
          GameState.storyEvents[i][7] = 99;
          break;

        case 35: //Timer N
          // The countdown itself runs in the wait switch, starting in this same call.
          GameState.storyEvents[i][7] = 1;
          break;

		case 36:
		// A column 3 of -1 clears BattleManager; any other value spawns using columns 1 and 2.
		if (GameState.storyEvents[i][3] == -1) {
		  BattleManager.clear();
		}
		else {
		  BattleManager.spawn(GameState.storyEvents[i][1], GameState.storyEvents[i][2]);
		}
          GameState.storyEvents[i][7] = 99;
          break;

        case 37: //Goal
          ItemStore.questId = GameState.storyEvents[i][1];
          // questId is stored even when negative, but only a non-negative id queues the quest
          // text.
          if (ItemStore.questId >= 0) {
            GameCanvas.flowerHud.queueMessage("任务提示："+
                                  ItemStore.questText(ItemStore.questId));
          }
          GameState.storyEvents[i][7] = 99;
          break;

        case 38: //Reset task state
		  ItemStore.resetTask = GameState.storyEvents[i][1];
		  if (ItemStore.resetTask >= 0) {
            // Only a task whose state is exactly 10 goes back to 0, and a negative id changes
            // nothing.
            if (ItemStore.taskStates[ItemStore.resetTask] == 10) {
              ItemStore.taskStates[ItemStore.resetTask] = 0;
		    }
		  }
          GameState.storyEvents[i][7] = 99;
          break;
            
        case 39:
          ItemStore.pendingScript = GameState.storyEvents[i][1];
          GameState.storyEvents[i][7] = 99;
		  break;
          

        case 40:
          GameState.storyEvents[i][7] = 99;
          break;
        default:
          System.out.println("Script: err");
        }
      }
      // Any row below 99 here, whether at status 0 or 1, keeps the group from advancing.
      if (GameState.storyEvents[i][7] < 99) {        
        //wait conditions
        switch(GameState.storyEvents[i][0]) {
          
		case 21:
		  // Battle rows finish as soon as GameState.frozen drops, which can already be on the call
		  // that started them.
		  if (!GameState.frozen) {
		    GameState.storyEvents[i][7] = 99;
		  }
		  break;
		  
		case 22:
		  if (!GameState.frozen) {
		    GameState.storyEvents[i][7] = 99;
		  }
		  break;
		  
		case 33:
          short keyCode = GameState.storyEvents[i][1];

          int[] keys = new int[] { 0,
            0x8000,
            0x10000,
            0x0404,
            0x0900,
            0x1010,
            0x2040,
            0x4020,

            0x0001,
            0x0002,
            0x0004,
            0x0008,
            0x0010,
            0x0020,
            0x0040,
            0x0080,
            0x0100,
            0x0200,
            0x40000,
            0x80000,
            0xC020
          };

            // Prompt names paired by index with keys, so an entry shows the key that the mask of
            // the same index waits for.
            String keyName[] = new String[] {
              "",
              "左软键",
              "右软键",
              "方向键上或2键",
              "方向键下或8键",
              "方向键左或4键",
              "方向键右或6键",
              "确定键或5键",
              "0键",
              "1键",
              "2键",
              "3键",
              "4键",
              "5键",
              "6键",
              "7键",
              "8键",
              "9键",
              "*键",
              "#键",
              "左软键或确定键或5键"
            };
  	  // A key being pressed with none of the expected bits set queues a hint naming the expected
  	  // key, once on each call while that holds.
  	  if ((GameState.keyPressed != 0) &&
  	      ((GameState.keyPressed & keys[keyCode]) == 0)) {
            GameCanvas.flowerHud.queueMessage("操作有误，请点击"+keyName[keyCode]);
  
  	  }

      	  // Any overlap with the mask is enough to finish the row, so a mask with several bits
      	  // accepts any one of them.
      	  if ((GameState.keyPressed & keys[keyCode]) != 0) {
              GameState.storyEvents[i][7] = 99;
    	  }
    	  break;
		  
		
		case 35:
		  // Column 2 counts calls and is compared before it is incremented; with column 1 at 3 and
		  // column 2 at 0, the checks see 0, 1, 2, 3, so the row finishes on its fourth call with
		  // column 2 left at 4.
		  if ((GameState.storyEvents[i][2]++) >= GameState.storyEvents[i][1]) {
		    GameState.storyEvents[i][7] = 99;
		  }
		  break;
          default:
            break;
        }
        
        
        // Runs for every row still waiting, including rows whose opcode has no wait case.
        scriptDone = false;
      }
    }
    
    
    if (scriptDone) {
      // Advancing by the whole group moves to the next group's first row, which supplies the next
      // count.
      GameState.eventIndex += count;
	  
	  // Past the last row the table is dropped and the story flag cleared, so the next process
	  // call returns at once until loadStory runs again.
	  if(GameState.eventIndex >= GameState.storyEvents.length) {
	    GameState.storyEvents = null;
		GameState.eventIndex = 0;
	    GameState.scriptBusy = false;
		System.gc();
	  }
    }
  }
  
  static void showMessage(String message) {
    // The wrap width is derived from 240 divided by the character width, minus one; with a
    // charWidth of 12 that is 19 per line.
    String[] msg = Engine.Dialog.wrap(message, 240/Engine.FontMetrics.charWidth-1);
	Engine.Dialog.lines = msg;

    GameState.state = 16;
  }

  static void openGate(int gate, int id) {
	// A gate of 0 or below ends the game rather than loading a level.
	if(gate <= 0) {
	  cMIDlet.instance.finishGame();
	}
    else {
      GameState.gateSpawn = id;
      GameState.levelId = gate;
      GameState.levelStep = 0;
      // The level change is only set up here: levelStep restarts at 0, the screen is locked and
      // state 2 is requested.
      Engine.Screen.locked = true;
      GameState.state = 2;

      System.out.println("Gate:" + GameState.levelId);
    }
  }

  private static void setActorPath(int index, int type, 
                    boolean loops, int state, int scriptIndex) {
    // Every actor helper below except clearWalking and setInLogic does nothing unless flags[3] is
    // set, and setInLogic is what sets that flag.
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      // A non-negative state calls setType(state, type), while a negative one calls setState(type,
      // true).
      if (state >= 0) {
        GameState.actors[index].setType(state, type);  
      }
      else {
        GameState.actors[index].setState(type, true);  
      }

      // loops is only ever switched on here, so a false argument keeps whatever loop setting the
      // actor already has.
      if (loops) {
        GameState.actors[index].loops = true;
      }

      GameState.actors[index].scriptIndex = scriptIndex;
    }
  }

  private static void setActorActive(int index, boolean activeDirection) {
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      GameState.actors[index].setFacing(activeDirection);
    }
  }

  /**
   * Clearing flags[3] also makes the flag-checking helpers skip this actor until setInLogic turns
   * it back on.
   */
  private static void clearWalking(int index) {
    if (GameState.actors[index] != null) {
      GameState.actors[index].flags[2] = false;
      GameState.actors[index].flags[3] = false;
    }
  }

  /**
   * posX carries 8 fractional bits and is shifted down to whole units to compare with the
   * destination; if the actor is already on the destination, only targetX and scriptIndex change.
   */
  private static void setActorWalkTo(int index, int destination, int scriptIndex) {
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      GameState.scriptBusy = true;
      GameState.actors[index].targetX = (short)destination;
      GameState.actors[index].scriptIndex = scriptIndex;

      // Both directions use path type 1 with state -1 and differ only in facing, false when the
      // target lies at a larger X and true when it lies at a smaller one.
      if ((GameState.actors[index].posX>>8) < destination) {
        setActorPath(index, 1, false, -1, scriptIndex);
        setActorActive(index, false);       
      }
      else if ((GameState.actors[index].posX>>8) > destination) {
        setActorPath(index, 1, false, -1, scriptIndex);
        setActorActive(index, true);       
      }
    }
  }
  
  private static void setActorWalkToVertically(int index, int destination, int scriptIndex) {
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      GameState.scriptBusy = true;
      GameState.actors[index].scriptIndex = scriptIndex;
      // Type 5 is used when the destination has a larger Y and type 4 when it has a smaller one,
      // both with state 0.
      if ((GameState.actors[index].posY>>8) < destination) {
        setActorPath(index, 5, false, 0, scriptIndex);
      }
      else if ((GameState.actors[index].posY>>8) > destination) {
        setActorPath(index, 4, false, 0, scriptIndex);
      }
    }
  }

  private static void setInLogic(int index, boolean visible) {
    if (GameState.actors[index] != null) {
      GameState.actors[index].flags[3] = visible;
    }
  }

  /**
   * x is stored as targetDir and y as targetState, matching opcode 31's columns 2 and 3.
   */
  private static void setActorPathTo(int index, int x, int y, int scriptIndex) {
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      GameState.actors[index].targetState = (short)y;
      GameState.actors[index].targetDir = (short)x;

      GameState.actors[index].scriptIndex = scriptIndex;

    }
  }

  /**
   * Whole-unit coordinates are shifted left by 8 into the same fixed-point form that posX and posY
   * use.
   */
  private static void setPositionTo(int index, int x, int y) {
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      GameState.actors[index].posX = x<<8;
      GameState.actors[index].posY = y<<8;
    }
  }

  private static void setPositionToActor(int index, int target) {
    if (GameState.actors[index] != null &&
        GameState.actors[index].flags[3]) {
      GameState.actors[index].posX = GameState.actors[target].posX;
      GameState.actors[index].posY = GameState.actors[target].posY;
    }

  }

  /**
   * The capture is refused while a story script runs or another capture is active, so only one can
   * be open at a time.
   */
  final void startCapture(Actor a, int characterBase, int code, int id) {
    if (GameState.scriptBusy) {
      return;
    }
	if(busy) {
	  return;
	}

	GameState.actors[3].slot = a.slot;
    GameState.actors[3].flags[0] = false;
    GameState.actors[3].flags[1] = false;
    GameState.actors[3].flags[2] = a.flags[2];
    GameState.actors[3].flags[3] = a.flags[3];
    GameState.actors[3].posX = a.posX;
    // The Y offset is element 1 of the actor's hit box, shifted into fixed point before it is
    // added.
    GameState.actors[3].posY = a.posY + (a.updateHitBox(false)[1]<<8);
    // A negative characterBase is treated as a character number and converted with typeOf on its
    // absolute value; otherwise it is used as the type directly.
    if (characterBase < 0) {
      GameState.actors[3].setType(5, Engine.Characters.typeOf(Math.abs(characterBase)));
    }
    else {
      GameState.actors[3].setType(5, characterBase);
    }
    GameState.actors[3].tickTimer(0);

	// The phase state is reset and input is cleared last, after actor 3 is set up.
	status = 0;
	phaseTimer = 500;
    waitingFor = id;
	busy = true;
    GameCanvas.resetInput(0);
  }
  /**
   * Capture phase and its timer; startCapture sets them to 0 and 500.
   */
  int status = 2;
  int phaseTimer = 0;
  
  /**
   * The id that endCapture has to match; -1 means no capture is pending.
   */
  private int waitingFor = -1;
  boolean busy = false;
  // The side a capture prompt fails on when it is blocked; no capture sets it.
  boolean blockSide;
  
  final void endCapture(int id) {
    // A negative id ends any capture, while a non-negative one ends only the capture started with
    // that id.
    if(waitingFor == id || id < 0) {
      GameState.actors[3].flags[3] = false;
      busy = false;
	  waitingFor = -1;
    }
  }

  
  int solidStart;
  int solidEnd;

  final void load(int stage) {
    
    // built-in commands placed before the stage scripts, eleven shorts each
    short[] header = new short[] {
      0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 100,
      9, 0, 20, 0, 0, 0, 0, 0, 0, 0, 99,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 98,
      5, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
      1, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      7, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      28, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      3, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      37, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      6, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      45, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 105
    };
    
    // A missing script or map-script file adds no shorts, and the header and stage table are still
    // copied.
    short[] script = Engine.Loader.loadShorts("/s_date/script"
                                                 +stage+".bin");
    short[] mapScript = Engine.Loader.loadShorts("/m_s_date/m_script"
                                                 +stage+".bin");
    int scriptLen = 0;
    int mapScriptLen = 0;
    int customLen = 0;
    if (script != null) {
      scriptLen = script.length;
    }
    if (mapScript != null) {
      mapScriptLen = mapScript.length;
    }
    // The stage number is split into a group and an entry; e.g. stage 203 selects
    // storyTable[1][2], which holds three records.
    customLen = storyTable[stage/100-1][stage%100-1].length;
    
    // Offsets are divided by the record size, so solidStart and solidEnd count records rather than
    // shorts, marking where the map script begins and ends.
    solidStart = (header.length + scriptLen)/GameState.actorStride;
    solidEnd = (header.length + scriptLen + mapScriptLen)/GameState.actorStride;
     
    // Header, stage script, map script and stage table are packed back to back in that order,
    // which is the layout solidStart and solidEnd refer to.
    GameState.actorData = new short[header.length + scriptLen+mapScriptLen+customLen];


    System.arraycopy(header, 0, GameState.actorData, 0, header.length);
    if (scriptLen > 0) {
      System.arraycopy(script, 0, GameState.actorData, header.length, scriptLen);
    }

    if (mapScriptLen > 0) {
      System.arraycopy(mapScript, 0, GameState.actorData, 
                       header.length + scriptLen, mapScriptLen);
    }

    if (customLen > 0) {
      System.arraycopy(storyTable[stage/100-1][stage%100-1], 0, 
                       GameState.actorData, 
                       header.length + scriptLen + mapScriptLen, customLen);
    }
    
    // BattleManager is allocated for the new actorData length before it is reset.
    BattleManager.allocate(GameState.actorData.length);

    BattleManager.reset();
  }

  /**
   * Extra records for each stage, indexed as in load; an empty array adds nothing, and each filled
   * entry is a whole number of eleven-short records.
   */
  private short[][][] storyTable = new short[][][] {
    new short[][] {
      new short[] {
        59, 0, 268, 11, 2, 11, 1, 423, 271, 0, 100,
        59, 0, 268, 15, 2, 18, 1, 423, 271, 0, 100,
        59, 0, 268, 17, 2, 21, 1, 423, 271, 0, 100,
        59, 0, 268, 24, 2, 31, 1, 423, 271, 0, 100,
        59, 0, 268, 25, 1, 32, 1, 423, 271, 0, 100
      }
    },
    new short[][] {
      new short[] {
        59, 0, 268, 26, 1, 1, 1, 29, 559, 0, 100,
        59, 0, 268, 1, 1, 2, 1, 1265, 511, 0, 100
      },
      new short[] {
        59, 0, 268, 2, 1, 3, 1, 826, 495, 0, 100,
        59, 0, 268, 3, 1, 4, 1, 1512, 207, 0, 100
      },
      new short[] {
        59, 0, 268, 4, 1, 5, 1, 31, 255, 0, 100,
        59, 0, 268, 5, 1, 6, 1, 549, 255, 0, 100,
        59, 0, 268, 7, 1, 7, 1, 1586, 415, 0, 100
      },
      new short[] { },
      new short[] { },
      new short[] {
        59, 0, 268, 10, 1, 9, 1, 30, 351, 0, 100
      },
      new short[] { }
    },
    new short[][] {
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { }
    },
    new short[][] {
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] {
        59, 0, 268, 14, 1, 16, 1, 571, 351, 0, 100
      },
      new short[] { }
    },
    new short[][] {
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] {
        59, 0, 268, 16, 1, 19, 1, 30, 415, 0, 100
      },
      new short[] { }
    },
    new short[][] {
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] {
        59, 0, 268, 18, 1, 22, 1, 28, 415, 0, 100
      },
      new short[] { }
    },
    new short[][] {
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] {
        59, 0, 268, 37, 1, 37, 1, 32, 383, 2, 100
      },
      new short[] { },
      new short[] { },
      new short[] { },
      new short[] {
        59, 0, 268, 19, 1, 24, 1, 30, 383, 0, 100,

        59, 0, 268, 20, 2, 26, 1, 30, 383, 2, 100
      },
      new short[] { },
      new short[] { }
    }
  };

}

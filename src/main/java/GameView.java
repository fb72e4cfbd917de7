import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {

	static final int WIDTH = 240;

	static final int ST_SELECT = 0;
	static final int ST_AIM = 1;
	static final int ST_COMPUTER_PLAN = 2;
	static final int ST_COMPUTER_AIM = 3;
	static final int ST_SIMULATION = 4;
	static final int ST_ROUND_OVER = 5;
	static final int ST_MATCH_OVER = 6;

	GameScreen screen;
	static final Random random = new Random();
	static boolean againstComputer = true;
	public static int difficulty = 0;
	int gameDifficulty = difficulty;

	BitmapFont[] messageLines; // List of saved messages

	// ---Scene specific data

	BitmapFont resultLabel;
	
	int state = ST_SELECT;

	int textIndex = -1; // Index of the string that was set for a win/lose

	static Image shadowImage = null; // Ball shadow
	static Image background = null; // Background picture
	static Image[] ballImages = { null, null }; // Color balls (red odd, white even)
	static Image[] cueBallImages = { null, null }; // Selected ball (odd red, even white)
	static Image[] cueStickImages = { null, null }; // Aiming marker (odd red, even white)
	static Image[] smokeImages = { null, null, null }; // Frames shown after a ball left the table
	static Image titleImage = null; // Match outcome picture
	static Image subtitleImage = null; // Extra picture shown unless red won
	static Image bonusImage = null; // Bonus stage icon
	static Image[] ballSpriteImages = { null, null, null, null }; // Flying sprites, wind mode 1
	static Image[] effectImages = { null, null, null, null }; // Flying sprites, other wind modes
	static final int[] frictions = { 8 << 16, 4 << 16, 2 << 16 }; // Table friction per wind mode
	
	int offsetX = 120; // Table position on the screen
	int offsetY = 155; // Table position on the screen
	int scale = 0x10000; // The scale factor of all pictures
	BitmapFont scoreLabel = new BitmapFont("0000", 0); // Score string
	int score = 0; // Points earned
	int stage = 0;
  
	int knockOffs = 0; // Opponent balls knocked off with the current shot
	int bonusFlag = 0; // Set when a bonus stage was reached in this round

	int activeBall = 0; // Selected ball
	/**
	 * 0 moves the even balls and 1 the odd ones.
	 */
	int turnPlayer = 1; // Side to move
	int cueAngle = 0; // Aiming angle
	int power = 0x78 << 16; // Shot power
	int stepBudget = 0; // Simulation step size.
	int collisionBall = -1; // First ball of the nearest collision
	int collisionPartner = -1; // Second ball of the nearest collision
	// Position and speed of 16 balls
	int[] ballX = new int[16]; // Balls x position in fixed point format
	int[] ballY = new int[16]; // Balls y position in fixed point format
	int[] ballVelX = new int[16]; // Balls x velocity in fixed point format.
	int[] ballVelY = new int[16]; // Balls y velocity in fixed point format.
	boolean[] ballActive = new boolean[16]; // Balls existence flags
	int[] removalTimer = new int[16]; // Removal animation timer, or -1

	int whiteRow = 0; // Row of the white balls
	int redRow = 7; // Row of the red balls
	int roundResult = -1; // Winner of the round: -1 none, 0 red, 1 white

	int windMode = 0;
	int windStep = 0;
	int windDir = 0;
	int windVelX = 0;
	int windVelY = 0;
	int[] spritePos = new int[5];
	int[] spriteDx = new int[5];
	int[] spriteDy = new int[5];
	int[] spriteOffX = new int[5];
	int[] spriteOffY = new int[5];

	int frameTimer = 220;
	int[] spriteFrame = new int[5];

	/***************************************************************************************** --- Bot related */

	// General helper counters
	private int whiteCount = 0;
	private int redCount = 0;
	private int whiteHits = 0;
	private int redHits = 0;

	public static int targetBall = -1; // index of targeted ball
	public static int targetVelX = -1; // x velocity for the affected ball
	public static int targetVelY = -1; // y velocity for the affected ball

	private static int roundCounter = 0;
	static int waitFrames = 0;
	private int lastSpan = 0;
	private int lastDist = 0;
	  
	// Constructor
	GameView(GameScreen screen) {

			this.screen = screen;

			// Images loading
			if (background == null) {

				// The images are static and loaded once for all views.
				background = GameScreen.loadImage(69004, 28676, 0);
				ballImages[0] = GameScreen.loadImage(61759, 336, 0);
				ballImages[1] = GameScreen.loadImage(62095, 342, 0);
				shadowImage = GameScreen.loadImage(62437, 260, 0);
				cueBallImages[1] = GameScreen.loadImage(62697, 356, 0);
				cueBallImages[0] = GameScreen.loadImage(63053, 379, 0);
				cueStickImages[1] = GameScreen.loadImage(63432, 258, 0);
				cueStickImages[0] = GameScreen.loadImage(63690, 290, 0);
				smokeImages[0] = GameScreen.loadImage(63980, 422, 0);
				smokeImages[1] = GameScreen.loadImage(64402, 563, 0);
				smokeImages[2] = GameScreen.loadImage(64965, 598, 0);
				titleImage = GameScreen.loadImage(103022, 19129, 0);
				subtitleImage = GameScreen.loadImage(122151, 1118, 0);
				bonusImage = GameScreen.loadImage(123269, 776, 0);
				ballSpriteImages[0] = GameScreen.loadImage(65563, 687, 0);
				ballSpriteImages[1] = GameScreen.loadImage(66250, 642, 0);
				ballSpriteImages[2] = GameScreen.loadImage(66892, 527, 0);
				ballSpriteImages[3] = GameScreen.loadImage(67419, 642, 0);
				effectImages[0] = GameScreen.loadImage(68061, 258, 0);
				effectImages[1] = GameScreen.loadImage(68319, 247, 0);
				effectImages[2] = GameScreen.loadImage(68566, 235, 0);
				effectImages[3] = GameScreen.loadImage(68801, 203, 0);

			}
			// A 20-unit ball maps to the ball image width. A 10-pixel image gives 0x8000.
			scale = FixedMath.div(ballImages[0].getWidth() << 16, 20 << 16);

			System.out.println(" "+GameScreen.hasSavedGame);
			// The board and wind are set up before loading, so a partial load still leaves a full
			// board.
			resetBoard(whiteRow, redRow);
			// Mode 0..2. The largest product, 359 * 0x3243f, fits in an int.
			startFlight(Math.abs(random.nextInt() % 3), Math.abs(random.nextInt() % 360) * 0x3243f / 360);

			if (GameScreen.hasSavedGame) {
				loadParams();
				
				refreshScoreLabel();
				// gameDifficulty sets how well the computer aims in chooseTarget.
				gameDifficulty = difficulty;
				System.out.println(" game loaded!");

			}

			if ((state == ST_ROUND_OVER) || (state == ST_MATCH_OVER))
				GameScreen.setHeaderFooter(Strings.strings[24], Strings.strings[22]);
			else
				GameScreen.setHeaderFooter(null, Strings.strings[22]);

			if (!GameScreen.hasSavedGame) {
				SoundPlayer.play(1);
			}

		}

		private void loadParams() {

			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(GameScreen.extraData);
				DataInputStream dis = new DataInputStream(bais);

				// The read order must match saveParams field for field. A change on one side
				// breaks data written by the other from that field on.
				againstComputer = dis.readBoolean();
				difficulty = dis.readInt();
				state = dis.readInt();

				whiteRow = dis.readInt();
				redRow = dis.readInt();

				roundResult = dis.readInt();
				activeBall = dis.readInt();
				turnPlayer = dis.readInt();
				cueAngle = dis.readInt();
				power = dis.readInt();
				stepBudget = dis.readInt();
				collisionBall = dis.readInt();
				collisionPartner = dis.readInt();
				whiteCount = dis.readInt();
				redCount = dis.readInt();
				whiteHits = dis.readInt();
				redHits = dis.readInt();
				targetBall = dis.readInt();
				targetVelX = dis.readInt();
				targetVelY = dis.readInt();

				for (int i = 0; i < 16; i++) {

					ballX[i] = dis.readInt();
					ballY[i] = dis.readInt();
					ballVelX[i] = dis.readInt();
					ballVelY[i] = dis.readInt();
					ballActive[i] = dis.readBoolean();
					removalTimer[i]= dis.readInt();
				}

				// startFlight rebuilds the sprites randomly from the saved mode and direction and
				// forces mode 0 when difficulty is 0, so difficulty must be read first.
				startFlight(dis.readInt(), dis.readInt());

				knockOffs = dis.readInt();
				score = dis.readInt();
				stage = dis.readInt();
				bonusFlag = dis.readInt();
				textIndex = dis.readInt();

				if (textIndex >= 0) {

					GameScreen.setList(null, Strings.strings[textIndex]);
					messageLines = GameScreen.listItems;
					
					GameScreen.listItems = null;

				}

				dis.close();

			} catch (Exception e) {
				// On short data, the fields not yet read keep the values the constructor set.
				System.out.println("E:loadParams" + e.getMessage());

			}

		}

		private void saveParams() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {

				dos.writeBoolean(againstComputer);
				dos.writeInt(difficulty);
				dos.writeInt(state);

				dos.writeInt(whiteRow);
				dos.writeInt(redRow);

				dos.writeInt(roundResult);
				dos.writeInt(activeBall);
				dos.writeInt(turnPlayer);
				dos.writeInt(cueAngle);
				dos.writeInt(power);
				dos.writeInt(stepBudget);
				dos.writeInt(collisionBall);
				dos.writeInt(collisionPartner);					
				dos.writeInt(whiteCount);
				dos.writeInt(redCount);
				dos.writeInt(whiteHits);
				dos.writeInt(redHits);
				dos.writeInt(targetBall);
				dos.writeInt(targetVelX);
				dos.writeInt(targetVelY);

				for (int i = 0; i < 16; i++) {
					dos.writeInt(ballX[i]);
					dos.writeInt(ballY[i]);
					dos.writeInt(ballVelX[i]);
					dos.writeInt(ballVelY[i]);
					dos.writeBoolean(ballActive[i]);
					dos.writeInt(removalTimer[i]);

				}

				dos.writeInt(windMode);
				dos.writeInt(windDir);

				dos.writeInt(knockOffs);
				dos.writeInt(score);
				dos.writeInt(stage);
				dos.writeInt(bonusFlag);
				dos.writeInt(textIndex);

				// DataOutputStream writes straight into the byte stream, so the array is complete
				// before close.
				GameScreen.extraData = baos.toByteArray();

				dos.close();
			} catch (Exception e) {
				System.out.println("E:saveParams" + e.getMessage());
			}
		}

	private void updateBonus() {

		knockOffs++; // opponent balls knocked off with the current shot
		// The score grows with the square of the knock-offs in one shot. With difficulty 0, the
		// first three add 10, 40 and 90.
		score = score
				+ (knockOffs * knockOffs * (difficulty + 1) * 10);

		// Setting bonusFlag blocks the later checks, so a round raises stage by at most one until
		// resetBoard clears it. Stage 1 needs 3 knock-offs in one shot, and stages 2 and 3 need 4.
		if ((knockOffs >= 3) && (stage == 0) && (bonusFlag == 0)) {
			bonusFlag = 1;
			stage = 1;
		}

		if ((knockOffs >= 4) && (stage == 1) && (bonusFlag == 0)) {

			stage = 2;
			bonusFlag = 1;

		}

		if ((knockOffs >= 4) && (stage == 2) && (bonusFlag == 0)) {
			stage = 3;
			bonusFlag = 1;
		}
			
		refreshScoreLabel();
	}

	private void refreshScoreLabel() {
		// The score is padded to at least four digits, so 90 gives "0090". Longer scores are not
		// cut.
		String s = "" + score;

		while (s.length() < 4)
			s = "0" + s;

		scoreLabel.setText(s);
	}

	private void resetBoard(int whiteRow, int redRow) {

		bonusFlag = 0;
		this.whiteRow = whiteRow;
		this.redRow = redRow;

		for (int i = 0; i < 8; i++) {

			int ball = i * 2;
			// Columns sit at -84 + 24 * i, so -84..84, with 24 units left to the ±108 edge. Row r
			// sits at y = -84 + 24 * r.
			ballX[ball] = (-84 << 16) + i * (24 << 16); // Even
			ballX[ball + 1] = (-84 << 16) + i * (24 << 16); // Odd

			ballY[ball] = (24 << 16) * whiteRow + (-84 << 16); // Even
			ballY[ball + 1] = (24 << 16) * redRow + (-84 << 16); // Odd

			ballVelY[ball] = ballVelY[ball + 1] = 0;
			ballVelX[ball] = ballVelX[ball + 1] = 0;

			ballActive[ball] = ballActive[ball + 1] = true;
			removalTimer[ball] = removalTimer[ball+1]=-1;

		}

		// chooseTarget must run first, since updateSelection reads targetBall.
		chooseTarget(turnPlayer);

		updateSelection();

		textIndex = -1;

	}

	private int toScreenX(int x) {
			// offsetX 120 puts world x 0 at the centre of the 240-pixel width.
			return ((FixedMath.mul(x, scale) >> 16) + offsetX );
		}

	private int toScreenY(int y) {
			return ((FixedMath.mul(y, scale) >> 16) + offsetY );
		}

		private void drawSprites(Graphics g) {

			if (windMode == 0)
				return;
			Image[] spriteSet = (windMode == 1) ? ballSpriteImages : effectImages;

			int visible = 5;
			// Sprites centre on (120, 160) whatever offsetX and offsetY are.
			for (int i = 0; i < visible; i++)
				g.drawImage(spriteSet[spriteFrame[i]],120 + spriteDx[i] + spriteOffX[i],
															160 + spriteDy[i] + spriteOffY[i],
															Graphics.VCENTER|Graphics.HCENTER);

		}

	private void startFlight(int m, int d) {

		windVelY = 0;
		windVelX = 0;
		windStep = 0;
		windMode=m;

		if (difficulty == 0)
			windMode = 0;

		if (windMode == 0)
			return;

		windStep = 2621; // About 0.04 in 16.16 fixed point

		windDir = d;
		// The drift is 100 * windStep along windDir, 262100 (about 4 units) at full cos.
		windVelX = (100 * FixedMath.mul(FixedMath.cos(windDir), windStep));
		windVelY = (-100 * FixedMath.mul(FixedMath.sin(windDir), windStep));

		for (int i = 0; i < 5; i++) {

			// Java % keeps the sign, so sprites start within ±280 units along the wind line with
			// offsets within ±119 and ±159. Sprite 0 stays on the centre line.
			spritePos[i] = random.nextInt() % (280 << 16);
			spriteDx[i] = (FixedMath.mul(spritePos[i], FixedMath.cos(windDir)) >> 16);
			spriteDy[i] = (FixedMath.mul(spritePos[i], -FixedMath.sin(windDir)) >> 16);

			spriteFrame[i] = Math.abs(random.nextInt() % ballSpriteImages.length);
			spriteOffX[i] = (random.nextInt() % 120);
			spriteOffY[i] = (random.nextInt() % 160);
		}

		spriteOffX[0] = 0;
		spriteOffY[0] = 0;

	}

	private void advanceFlight(int dt) {

		if (windMode == 0)
			return;

		int frames = 5;

		for (int i = 0; i < frames; i++) {

			spritePos[i] += windStep * dt;

			spriteDx[i] = (FixedMath.mul(spritePos[i], FixedMath.cos(windDir)) >> 16);
			spriteDy[i] = (FixedMath.mul(spritePos[i], -FixedMath.sin(windDir)) >> 16);

			// Wrapping from +280 to -280 brings a sprite back in from the far side.
			if (spritePos[i] > (280 << 16))
				spritePos[i] = (-280 << 16);
		}

		if (windMode == 1) {

			frameTimer -= dt;

    	if (frameTimer<=0) {

				frameTimer = 220;
				for(int i=0;i<frames;i++) {
					spriteFrame[i]++;
					if (spriteFrame[i]>=ballSpriteImages.length) spriteFrame[i] = 0;
				}

    	}

		}

		GameScreen.needsRedraw = true;

	}

		  // Paints the game screen
	final void draw(Graphics g) {

			g.drawImage(background, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			
			if (GameScreen.titleImage!=null) g.drawImage(GameScreen.titleImage, 20 * 13,-20,  Graphics.TOP | Graphics.RIGHT);
			if (GameScreen.footerImage != null) g.drawImage(GameScreen.footerImage, -20,20*17,  Graphics.BOTTOM | Graphics.LEFT);


			if (againstComputer)
			scoreLabel.draw(g, WIDTH/2, 0, Graphics.HCENTER|Graphics.TOP);

			// Draw direction line
			if ((state == ST_AIM)||(state == ST_COMPUTER_AIM)) {

				g.setColor(0xaf0000);

				// The line is 10 + power / 2 units long: 30 at minimum power and 70 at maximum.
				g.drawLine(toScreenX(ballX[activeBall]),
						   toScreenY(ballY[activeBall]),
						   toScreenX(ballX[activeBall]
											+ FixedMath.mul(
													FixedMath.cos(cueAngle),
													10 * 0x10000 + power / 2)),
						   toScreenY(ballY[activeBall]
											- FixedMath.mul(
													FixedMath.sin(cueAngle),
													10 * 0x10000 + power / 2)));

			}

			// Draw ball shadows
			for (int i = 0; i < 16; i++) {

				if (ballActive[i])
					g.drawImage(shadowImage, 1 + toScreenX(ballX[i]),
							1 + toScreenY(ballY[i]), Graphics.VCENTER | Graphics.HCENTER);

			}

		  // Draw balls
			for (int i = 0; i < 16; i++) {

				if (ballActive[i]) {

					g.drawImage(ballImages[i & 1], toScreenX(ballX[i]), toScreenY(ballY[i]),
						   									Graphics.VCENTER | Graphics.HCENTER);

				} else {

					// Drawn only while the timer is positive, so the frame index 2 - t / 120 stays
					// within 0..2.
					if (removalTimer[i]>0)
					g.drawImage(smokeImages[2 - removalTimer[i] / 120], toScreenX(ballX[i]), toScreenY(ballY[i]),
												Graphics.VCENTER | Graphics.HCENTER);
					

			}
		}

		switch (state) {
			case ST_SELECT:
			// Draw selected ball
			g.drawImage(cueBallImages[activeBall & 1], toScreenX(ballX[activeBall]),
					toScreenY(ballY[activeBall]), Graphics.VCENTER | Graphics.HCENTER);
			break;
			case ST_AIM:
			// Draw selected ball
			g.drawImage(cueBallImages[activeBall & 1], toScreenX(ballX[activeBall]),
					toScreenY(ballY[activeBall]), Graphics.VCENTER | Graphics.HCENTER);

			// Draw aiming marker
			g.drawImage(cueStickImages[activeBall & 1], toScreenX(ballX[activeBall]
										+ FixedMath.mul(
												FixedMath.cos(cueAngle),
												10 * 0x10000 + power / 2)),
								toScreenY(ballY[activeBall]
										- FixedMath.mul(
												FixedMath.sin(cueAngle),
												10 * 0x10000 + power / 2)),
								Graphics.VCENTER | Graphics.HCENTER);

            	break;
			case ST_COMPUTER_AIM:
			System.out.println("sel"+activeBall);

			// Draw selected ball
			g.drawImage(cueBallImages[activeBall & 1], toScreenX(ballX[activeBall]),
					toScreenY(ballY[activeBall]), Graphics.VCENTER | Graphics.HCENTER);

			// Draw aiming marker
			g.drawImage(cueStickImages[activeBall & 1], toScreenX(ballX[activeBall]
											+ FixedMath.mul(
													FixedMath.cos(cueAngle),
													10 * 0x10000 + power / 2)),
									toScreenY(ballY[activeBall]
											- FixedMath.mul(
													FixedMath.sin(cueAngle),
													10 * 0x10000 + power / 2)),
									Graphics.VCENTER | Graphics.HCENTER);
			
			break;
			case ST_ROUND_OVER:
			drawResults(g);
			break;
			case ST_MATCH_OVER:
			drawMatchOver(g);
			break;   
			default:
			break;
		}
		  
		if ((state != ST_ROUND_OVER) && (state != ST_MATCH_OVER))
		drawSprites(g);
	  
	}

	final void update(int dt, int pressed, int down) {

		switch (state) {

			case ST_SELECT:
			selectBall(pressed);
			break;

			case ST_AIM:
			// This gets the held keys, so aim and power keep changing while a key is down.
			updateShot(dt, down);
			break;

			case ST_COMPUTER_PLAN:
			planShot();
			break;
			case ST_COMPUTER_AIM:
			waitTick();
			break;
			case ST_SIMULATION:
			simulate(dt);
			break;
			case ST_ROUND_OVER:
			updateResults(pressed);
			break;
			case ST_MATCH_OVER:
			startNewMatch(pressed);
			break;
			default:
			break;
		}

		advanceFlight(dt);

		// hasSavedGame is false on the title screen, so a decided match is not resumed.
		if ((pressed & 0x20) != 0) {

			// Save the game and leave the scene
			GameScreen.hasSavedGame = (state != ST_MATCH_OVER);

	    // Save the extra parameters
	    saveParams();
	    GameScreen.saveParams();
			GameScreen.clearList();

			// Switch the scene
			screen.pushScene();

	  }

	}

	private void updateResults(int pressed) {
		GameScreen.scrollList(messageLines, GameScreen.listVisible);
		
		if ((pressed & 0x1090) != 0) {

			// Next round unless the match is decided
			if ((redRow > 0) && (whiteRow < 7)) {

				resetBoard(whiteRow, redRow);
				startFlight(Math.abs(random.nextInt() % 3), Math.abs(random.nextInt() % 360) * 0x3243f / 360);

				GameScreen.needsRedraw = true;

				if ((turnPlayer == 0) && againstComputer)
					state = ST_COMPUTER_PLAN;
				else
					state = ST_SELECT;

			} else {

				whiteRow = 0;
				redRow = 7;

				GameScreen.needsRedraw = true;
				state = ST_MATCH_OVER;
				// Only a win moves the rows, so a decided match has roundResult 0 or 1 here,
				// giving string 85 or 86.
				resultLabel = new BitmapFont(Strings.strings[85+roundResult], 0);

  			if (roundResult==0) {

					if (againstComputer) GameScreen.insertRecord(score, stage);
					if (bonusFlag>0) {
						SoundPlayer.play(7);
	        } else
						SoundPlayer.play(2);

				} else
					SoundPlayer.play(4);

	    }

		}
		
	}

	private void setupMessage(boolean matchResult) {

		if (!matchResult) {
			if (roundResult < 0)
				textIndex = 84;
			else
				textIndex = ((roundResult == 0) ? 62 : 73) + Math.abs(random.nextInt() % 10);
		} else
			textIndex = (roundResult == 0) ? 72 : 83;

		 GameScreen.setList(null, Strings.strings[textIndex]);
		 // The list from setList moves into messageLines and the shared listItems is cleared.
		 // drawResults puts it back only while drawing.
		 messageLines = GameScreen.listItems;
		 GameScreen.listItems = null;

		GameScreen.setHeaderFooter(Strings.strings[24], Strings.strings[22]);
	}

	private void drawResults(Graphics g) {

	  GameScreen.drawPanel(g, 80,20*8);
		
		// Draw the simple list
		GameScreen.listItems = messageLines;
		GameScreen.listVisible = 0;
		GameScreen.drawScrollableList(g, 120, 80, 20 * 12 - 4,1);
		GameScreen.listItems = null;
		
		// Draw the bonus icon if a bonus stage was reached
			if (bonusFlag>0) g.drawImage(bonusImage, 1*2,20*4+1,Graphics.TOP | Graphics.LEFT);
		
	}

	private void startNewMatch(int pressed) {

			// Start a new match
	  if ((pressed & 0x1090) != 0) {

				whiteRow = 0;
				redRow = 7;

				resetBoard(whiteRow, redRow);

				startFlight(Math.abs(random.nextInt() % 3), Math.abs(random.nextInt() % 360) * 0x3243f / 360);

				GameScreen.needsRedraw = true;
				state = ST_SELECT;

				// Free memory
				resultLabel = null;
				messageLines = null;
	      
	  }
	 
	}

	private void drawMatchOver(Graphics g) {

				int h = titleImage.getHeight() + 2 * BitmapFont.heightOf(0);
				// The panel is centred in a 320-pixel-high area (20 * 16).
				int y0 = (20 * 16 - h) / 2;

	    	GameScreen.drawPanel(g, y0, h);
				resultLabel.draw(g,
											   WIDTH / 2, y0 + 4,
											   Graphics.TOP | Graphics.HCENTER);

				int my = y0 + (h - titleImage.getHeight()) / 2;
				int mx = (WIDTH - titleImage.getWidth()) / 2;

				my += resultLabel.getLineHeight() / 2;

				g.drawImage(titleImage, mx, my, Graphics.TOP | Graphics.LEFT);

				if (roundResult!=0) g.drawImage(subtitleImage, mx+titleImage.getWidth() , my + titleImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

				mx += titleImage.getWidth() / 2;
				my += titleImage.getHeight() - bonusImage.getHeight() / 2;

				// One icon per stage reached, up to three.
				if (stage>1) g.drawImage(bonusImage, mx, my, Graphics.BOTTOM | Graphics.LEFT);

				mx += bonusImage.getWidth() / 2;
				my += bonusImage.getHeight() / 4;

				if (stage>0) g.drawImage(bonusImage, mx, my, Graphics.BOTTOM | Graphics.LEFT);

				mx += bonusImage.getWidth() / 2;
				my += bonusImage.getHeight() / 4;

				if (stage>2) g.drawImage(bonusImage, mx, my, Graphics.BOTTOM | Graphics.LEFT);

	}

	private void selectBall(int pressed) {

		// Select the next own ball
		if ((pressed & 0x2008) != 0) {

			GameScreen.needsRedraw = true;

			do {

				// Stepping by 2 keeps the parity and so the side. It needs one active ball of that
				// parity, which holds while a round runs.
				activeBall = (activeBall + 2) % 16;

			} while (!ballActive[activeBall]);

		}

		// Select the previous own ball
		if ((pressed & 0x804) != 0) {

			GameScreen.needsRedraw = true;

			do {

				activeBall = (activeBall + 16 - 2) % 16;

			} while (!ballActive[activeBall]);

		}

		// Start aiming
		if ((pressed & 0x1090) != 0) {

			GameScreen.needsRedraw = true;
			state = ST_AIM;
			power = 0x78 << 16;			

		}

	}

	private void updateShot(int dt, int pressed) {

			// Change direction up

			if ((pressed & 0x804) != 0) {

				GameScreen.needsRedraw = true;
				// cueAngle stays within 0..411774, twice the half turn 0x3243f used in
				// updateSelection.
				cueAngle = cueAngle + (dt << 6);
				while (cueAngle > 411774)
					cueAngle = cueAngle - 411774;

			}

			// Change direction down
			if ((pressed & 0x2008) != 0) {

				GameScreen.needsRedraw = true;
				cueAngle = cueAngle - (dt << 6);
				while (cueAngle < 0)
					cueAngle = cueAngle + 411774;

			}

			// Change strength up
			if ((pressed & 0x201) != 0) {

				GameScreen.needsRedraw = true;

				// Power stays within 0x28 << 16 .. 0x78 << 16, that is 40 to 120 units.
				power = power + (dt << 10);
				if (power > (0x78 << 16))
					power = (0x78 << 16);

			}

			// Change strength down
			if ((pressed & 0x8002) != 0) {

				GameScreen.needsRedraw = true;

				power = power - (dt << 10);
				if (power < (0x28 << 16))
				power = (0x28 << 16);

	    }

			// Throw ball & begin simulation
			if ((pressed & 0x1090) != 0) {

	      GameScreen.needsRedraw = true;

	      state = ST_SIMULATION;

				// The y velocity uses -sin because screen y grows downward, so a larger angle aims
				// up.
				ballVelX[activeBall] = FixedMath.mul(FixedMath.cos(cueAngle), power);
				ballVelY[activeBall] = -FixedMath.mul(FixedMath.sin(cueAngle), power);

				SoundPlayer.play(6);

				// A new shot of a red ball restarts the bonus counter
				if (againstComputer)
					if ((activeBall & 1) != 0) {

						System.out.println("FIRE++ i=" + activeBall);
						// Only a red shot made by the player restarts the count that updateBonus
						// squares.
						knockOffs = 0;
	        
					}

			}

			// Back to ball selection
			if ((pressed & 0x40000) != 0) {

				GameScreen.needsRedraw = true;
				state = ST_SELECT;
				
			}

		// Debug keys empty a side and jump to ST_SIMULATION, so the next simulate ends the round.
		if (GameScreen.cheatUnlocked) {

			if ((pressed & 0x20000) != 0) { // Lose white

				for (int i = 0; i < 8; i++)
					ballActive[i * 2] = false;

				GameScreen.needsRedraw = true;
		       state = ST_SIMULATION;

			}

			if ((pressed & 0x100) != 0) { // Lose red

				for (int i = 0; i < 8; i++)
					ballActive[i * 2 + 1] = false;

				GameScreen.needsRedraw = true;
				state = ST_SIMULATION;
				
			}

			if ((pressed & 0x400) != 0) { // Kill both

				for (int i = 0; i < 8; i++)
					ballActive[i * 2] = false;

				for (int i = 0; i < 8; i++)
					ballActive[i * 2 + 1] = false;

				GameScreen.needsRedraw = true;
				state = ST_SIMULATION;

			}

			if ((pressed & 0x4000) != 0) { // Lose white, rows 0 and 2

				for (int i = 0; i < 8; i++)
					ballActive[i * 2] = false;

				whiteRow = 0;
				redRow = 2;
				GameScreen.needsRedraw = true;
				state = ST_SIMULATION;

			}

			if ((pressed & 0x10000) != 0) { // Lose red, rows 5 and 7

				for (int i = 0; i < 8; i++)
					ballActive[i * 2 + 1] = false;

				whiteRow = 5;
				redRow = 7;
				GameScreen.needsRedraw = true;
				state = ST_SIMULATION;

			}

		}

	}

	private void simulate(int dt) {

			int ms = dt;
			// Movement uses the time scaled by 64. ms keeps the raw value to count down the
			// removal timers.
			dt = 64 * dt;

			GameScreen.needsRedraw = true;
	  
			boolean atRest = true; // Stays true while all balls are at rest

			// Advance in steps up to the next collision
			while (dt > 0) {

				// stepBudget starts as all the remaining time and findNearestCollision shrinks it
				// to the earliest contact, so no ball moves past a touch.
				stepBudget = dt;

				collisionBall = -1;
				collisionPartner = -1;

				for (int i = 0; i < 16; i++) {

					if (ballActive[i])
						findNearestCollision(i);

				}

				dt -= stepBudget;
				
				if (stepBudget > 0) {

					// Move the balls up to the step end
					for (int i = 0; i < 16; i++) {

						if ((ballActive[i]) && ((ballVelX[i] != 0)	|| (ballVelY[i] != 0))) {

							moveBall(i, stepBudget);

							// Ball left the table
							if ((ballX[i] < (-108 << 16))
									|| (ballX[i] > (108 << 16))
									|| (ballY[i] < (-108 << 16))
									|| (ballY[i] > (108 << 16))) {

								ballActive[i] = false;
								// 359 runs the three smoke frames that paint picks by 2 -
								// removalTimer / 120: 359..240 gives frame 0, 239..120 frame 1 and
								// 119..1 frame 2.
								removalTimer[i]=359;
								
								// White ball knocked off during the red turn
								if ((againstComputer) && (((i & 1) == 0)
										&& (turnPlayer == 1))) {

									System.out.println("KILLED++ i=" + i);
									updateBonus();

								}

								if (GameScreen.vibrationOn) SoundPlayer.vibrate();

							}

							// Something still moves
							atRest = false;
						}
					}

				}

			}

			// This check runs again after stepping because a pass with stepBudget 0 moves nothing,
			// so a velocity set by the last bounce is only caught here. -1 marks an idle removal
			// timer.
			for (int i = 0; i < 16; i++) {
				if ((ballActive[i]) && ((ballVelX[i] != 0)	|| (ballVelY[i] != 0)))
					atRest = false;
				
				// Removal animation still running
				if (removalTimer[i]>=0) {
					removalTimer[i]-=ms;
					atRest = false;
				}
			}

			// Count the red and white balls still on the table
			int redLeft = 0, whiteLeft = 0;

			for (int i = 0; i < 8; i++) {

				if (ballActive[i * 2])
					whiteLeft++;
				if (ballActive[i * 2 + 1])
					redLeft++;

			}

			// Balls standing still
			if ((atRest) && ((redLeft == 0) || (whiteLeft == 0))) {

				// roundResult is 1 when red is out, 0 when white is out and -1 when both are. The
				// counts above hold balls still on the table.
				roundResult = 1;

				if (whiteLeft == 0) {
					roundResult--;
					if (redLeft == 0)
						roundResult--;
				}

				switch (roundResult) {
					case 0: // Red victory
					// A red win moves the red row one step and pushes the white row when the two
					// meet. The match is over once redRow reaches 0, checked by setupMessage's
					// flag and updateResults.
					redRow--;
					if (redRow <= whiteRow)
						whiteRow--;

					turnPlayer = 1 - roundResult;
					break;

					case 1: // White victory

					// A white win works the other way round and ends the match at whiteRow 7.
					whiteRow++;
					if (whiteRow >= redRow)
						redRow++;

					turnPlayer = 1 - roundResult;
					// A white win wipes the score and takes back the stage gained this round, so
					// points and stages only survive red wins.
					score = 0;
					
					if (bonusFlag>0) {
						stage-=bonusFlag;
					    bonusFlag = 0;
					}
					refreshScoreLabel();
      
						break;

					default:

					// Both sides are empty: the rows stay and red moves next.
					turnPlayer = 1;
					break;

				}

				 System.out.println("ST_ROUND_OVER  red winner:" + (redLeft != 0));
				 setupMessage((redRow <= 0) || (whiteRow >= 7));
				 state = ST_ROUND_OVER;
				 GameScreen.setHeaderFooter(Strings.strings[24], Strings.strings[22]);
        
				 if (roundResult==0)
  			   	SoundPlayer.play(3);
  			   else
  			   	SoundPlayer.play(5);

			} else if (atRest) {

				turnPlayer = 1 - turnPlayer;

				chooseTarget(turnPlayer);

				// With againstComputer, side 0 is played by chooseTarget and planShot.
				if ((turnPlayer == 0) && againstComputer)
					state = ST_COMPUTER_PLAN;
				else {
					updateSelection();
					state = ST_SELECT;
				}

			}

		}

	private void planShot() {

		if (targetBall == -1) {

			// No planned shot: push the next own ball towards the centre
			targetBall = turnPlayer;
			// The search starts below turnPlayer, so it goes down from ball 14 or 15 and wraps. It
			// needs one active ball of that parity.
			do {
				targetBall = (targetBall + 16 - 2) % 16;
			} while (!ballActive[targetBall]);

			int distance = length(
					ballX[targetBall] >> 6, ballY[targetBall] >> 6);

			// The speed comes out as 40 units: 0x0a << 12 is 0.625 and the distance is taken / 64,
			// so the factor is 40 / distance.
			ballVelX[targetBall] = FixedMath.mul(
					-ballX[targetBall],
					FixedMath.div(0x0a << 12, distance));
			ballVelY[targetBall] = FixedMath.mul(
					-ballY[targetBall],
					FixedMath.div(0x0a << 12, distance));
			
		} else {

			// The planned velocity from chooseTarget already carries the wind correction.
			ballVelX[targetBall] = targetVelX;
			ballVelY[targetBall] = targetVelY;

		}

		updateSelection();
		// ST_COMPUTER_AIM shows the aim for 10 frames in waitTick before simulating.
		state = ST_COMPUTER_AIM;
	}

	private void waitTick() {

			GameScreen.needsRedraw = true;

			waitFrames++;
			if (waitFrames < 10)
				return;

			state = ST_SIMULATION;
			waitFrames = 0;
			
		SoundPlayer.play(6);

	}
	
	private void findNearestCollision(int i) {

		// Only j > i is tested, so each pair is checked once per pass.
		for (int j = i + 1; j < 16; j++) {

			if (!ballActive[j])
				continue;

			int collisionTime = timeToCollision(i, j);

			// No collision within the step
			if ((collisionTime < 0) || (collisionTime >= stepBudget))
				continue;

			// Balls collision
			if (collisionTime == 0) {

				// A touching pair bounces at once and stepBudget drops to 0. No later pair in this
				// pass can then qualify, so each pass resolves at most one contact, and simulate
				// moves nothing and searches again with the same time left.
				resolveCollision(i, j);
				stepBudget = 0;
				collisionBall = -1;
			
			} else {

				stepBudget = collisionTime;
				collisionBall = i;

				collisionPartner = j;

			}

		}

	}
   
	private void resolveCollision(int i, int j) {
		  
		// Fixed point positions
		int xi = ballX[i];
		int yi = ballY[i];
		int xj = ballX[j];
		int yj = ballY[j];

		// Relative position
		int xij = (xi - xj);
		int yij = (yi - yj);

		int Vix = ballVelX[i];
		int Viy = ballVelY[i];
		int Vjx = ballVelX[j];
		int Vjy = ballVelY[j];

		// The 1/16 scale cancels in the reflection, which divides by |e|², and it leaves the sign
		// test unchanged.
		int xijc = xij / 16;
		int yijc = yij / 16;
		// Half of the relative speed
		int vijx = (Vix - Vjx) / 2;
		int vijy = (Viy - Vjy) / 2;

		// Check if v is zero
		if ((vijx == 0) && (vijy == 0))
			return;

		// Check if balls are getting away
		int xijvij = FixedMath.mul(xijc, vijx) + FixedMath.mul(vijy, yijc);

		// Only a pair closing along the centre line is resolved. A pair that already bounced but
		// still overlaps is left alone, so it is not turned back into each other.
		if (xijvij >= 0)
			return;

		// Reflect the relative speed on the line between the centres
		int ex = xijc;
		int ey = yijc;
		int ex2ey2 = FixedMath.mul(ex, ex) + FixedMath.mul(ey, ey);

		int e2ix = FixedMath.div(ex, ex2ey2);
		int e2iy = FixedMath.div(ey, ex2ey2);
		int vie2i = FixedMath.mul(e2ix, vijx)
				+ FixedMath.mul(e2iy, vijy);

		int wix = (vijx - 2 * FixedMath.mul(ex, vie2i));
		int wiy = (vijy - 2 * FixedMath.mul(ey, vie2i));

		// Equal masses: each ball keeps the mean velocity plus or minus w, the half relative
		// velocity reflected on the centre line. Example: vi = (2, 0) head-on into a resting vj
		// gives half relative (1, 0), mean (1, 0) and w = (-1, 0), so i stops and j leaves at (2,
		// 0).
		ballVelX[i] = wix + (Vix + Vjx) / 2;
		ballVelY[i] = wiy + (Viy + Vjy) / 2;

		ballVelX[j] = -wix + (Vix + Vjx) / 2;
		ballVelY[j] = -wiy + (Viy + Vjy) / 2;

	}
   
  // Ball position/velocity advancement
	private void moveBall(int i, int dt) {

			// Wind adds to the displacement only, not to the stored velocity, so friction never
			// eats it.
			ballX[i] += FixedMath.mul((ballVelX[i] + windVelX), dt);
			ballY[i] += FixedMath.mul((ballVelY[i] + windVelY), dt);

			// Friction for this step
			int epsilonValue = FixedMath.mul(frictions[windMode], dt);

			// Split the friction along the direction of motion
			int speed = length((ballVelX[i] / 16),
					(ballVelY[i] / 16));

			// Friction is split as |vx| / |v| and |vy| / |v|. The /16 on both cancels in the
			// ratio. The caller moves only balls with a nonzero velocity.
			int velDX = Math.abs(FixedMath.mul(epsilonValue,FixedMath.div((ballVelX[i] / 16), speed)));
			int velDY = Math.abs(FixedMath.mul(epsilonValue,FixedMath.div((ballVelY[i] / 16), speed)));

			// Table resistance - slow down the speed X
			if (Math.abs(ballVelX[i]) <= velDX) {
				ballVelX[i] = 0;
			} else {

				if (ballVelX[i] < 0)
					ballVelX[i] = ballVelX[i] + velDX;
				else
					ballVelX[i] = ballVelX[i] - velDX;
			}

			// Table resistance - slow down the speed Y
			if (Math.abs(ballVelY[i]) <= velDY) {
				ballVelY[i] = 0;
			} else {

				if ((ballVelY[i]) < 0)
					ballVelY[i] = (ballVelY[i]) + velDY;
				else
					ballVelY[i] = (ballVelY[i]) - velDY;

			}

			// Small velocities are treated as 0
			if ((FixedMath.mul(ballVelX[i], ballVelX[i])
					+ FixedMath.mul(ballVelY[i], ballVelY[i]) <= 4000000)) {
				// 4000000 in 16.16 is about 61, so a ball stops once its speed falls to about 7.8
				// units.
				ballVelY[i] = ballVelX[i] = 0;
			}

		}

  /**
	 * Length of the vector (x, y) in 16.16 fixed point.
	 */
	private final static int length(int x, int y) {
		return (FixedMath.sqrt(FixedMath.mul(x, x)
				+ FixedMath.mul(y, y)));
	}

	/**
	 * Time until balls i and j touch, or -1 when they do not.
	 */
	private int timeToCollision(int i, int j) {

		int rix = ballX[i] - ballX[j];
		int riy = ballY[i] - ballY[j];
		int vijx = ballVelX[i] - ballVelX[j];
		int vijy = ballVelY[i] - ballVelY[j];

		// 20 units is two radii of 10, the same 10 << 16 radius chooseTarget uses. Centres closer
		// than 20 count as touching.
		return (collisionTime(rix, riy, vijx, vijy, 20*65536));

	}

	/**
	 * Time until two circles at relative position (rix, riy) moving with relative
	 * velocity (vijx, vijy) come within distance r, or -1 when they do not.
	 */
	private final static int collisionTime(int rix, int riy, int vijx, int vijy,int r) {

		// Scaling to avoid overflow
		rix >>= 16 - 12;
		// All four inputs and r lose the same 4 bits, so the time that comes out is already in the
		// caller's units.
		vijx >>= 16 - 12;
		riy >>= 16 - 12;
		vijy >>= 16 - 12;
		r >>= 16 - 12;

		// Solves |r + v t| = 20 for t. With rv = r·v and vxy = r×v, the discriminant R²|v|² − vxy²
		// is computed as R·sqrt(|v|² − (vxy/R)²), so no R²·|v|² product is formed before the root.
		int vxy = FixedMath.mul(rix, vijy)
				- FixedMath.mul(vijx, riy);
		int rv = FixedMath.mul(rix, vijx)
				+ FixedMath.mul(vijy, riy);

		// Moving away
		if (rv >= 0)
			return -1;

		int vs = FixedMath.mul(vijx, vijx)
				+ FixedMath.mul(vijy, vijy);

		int q;
		int t1, t2, t;

		int temp = FixedMath.div(vxy, r);
		temp = FixedMath.mul(temp, temp);

		// No collision
		if (vs < temp)
			return -1;

		if (vs == 0)
			return -1;

		q = FixedMath.mul(r, FixedMath.sqrt(vs - temp));

		// t1 is when the balls first touch and t2 when they would part. Both divide by vs, which
		// is why vs == 0 returns -1 above.
		t1 = (FixedMath.div((-rv) - q, vs));
		t2 = (FixedMath.div((-rv) + q, vs));

		int min = Math.min(t1, t2);
		int max = Math.max(t1, t2);

		// Already overlapping: report an immediate hit unless mostly past
		if ((min < 0) && (max > 0)) {

			if (-min > max)
				t = min;
			else
				t = 0;

		} else
			t = min;

		// findNearestCollision drops a negative result, so an overlap that is mostly past gets no
		// contact.
		return (t);

	}

	private void updateSelection() {

		if (targetBall != -1) {

			activeBall = targetBall;

			int vxa = Math.abs(targetVelX),
					vya = Math.abs(targetVelY);

			// acos or asin of a component over power gives the angle in the first quadrant. The
			// sign fixes below mirror it, and adding 0x3243f turns it half a circle.
			cueAngle = ((vya < vxa) ? FixedMath
					.asin(FixedMath.div(vya, power)) : FixedMath
					.acos(FixedMath.div(vxa, power)));

			if (targetVelX < 0) {

				if (targetVelY < 0)
					cueAngle += 0x3243f;
				else
					cueAngle = 0x3243f - cueAngle;

			} else {

				if (targetVelY < 0)
					cueAngle = -cueAngle;

			}

			// The angle is negated because shots set the velocity y to -sin(cueAngle) * power, as
			// in updateShot.
			cueAngle = -cueAngle;

			while (cueAngle < 0)
				cueAngle += 411774;
			while (cueAngle > 411774)
				cueAngle -= 411774;

		} else {

			// With no plan, the lowest-numbered active ball of the side on turn is chosen.
			activeBall = turnPlayer;

	        while (activeBall<16) {

			 if (ballActive[activeBall]) return;
			 activeBall += 2;
	        }


		}

	}

	// Picks the computer's shot for the given side
	private void chooseTarget(int agent) {

	    	roundCounter++;

			targetBall = -1;
			targetVelX = -1;
			targetVelY = -1;

			// Any real shot outranks this start value. If none passes, targetBall stays -1 and
			// planShot uses its fallback.
			int priority = -(1 << 28) + 1;

			// Find the strategical shot
			for (int i = agent ^ 1; gameDifficulty != 0 && i < 16; i += 2) {

				if (!ballActive[i])
					continue;

				// Pair shots run only when gameDifficulty is nonzero. Two opponent balls within 30
				// units are struck from a point touching both.
				int xi = ballX[i], yi = ballY[i];

				for (int j = i + 2; j < 16; j += 2) {

					if (!ballActive[j])
						continue;

					int xj = ballX[j], yj = ballY[j];
					int rdx = (xj - xi), rdy = (yj - yi);

					if (Math.abs(rdx) > (3 * 10 << 16))
						continue;
					if (Math.abs(rdy) > (3 * 10 << 16))
						continue;

					int pairDistance = length(rdx, rdy);
					if (pairDistance > (3 * 10 << 16))
						continue;

					int x = (xi + xj) / 2, y = (yi + yj) / 2; // Middle

					// r2r1s is how far from the pair's midpoint a ball touches both centres at 20
					// units: sqrt(20² − (d/2)²). Two balls 24 apart give sqrt(400 − 144) = 16.
					// d is pairDistance.
					int r2r1s = FixedMath.sqrt(4 * FixedMath.mul(10 << 16, 10 << 16) - FixedMath
							.mul(pairDistance >> 1, pairDistance >> 1));

					// Perpendicular offset from the middle point
					int LRVectx = -rdy, LRVecty = rdx;

					// The perpendicular (-rdy, rdx) scaled by r2r1s / d has length r2r1s. Adding
					// it gives the left contact point and subtracting it gives the right one.
					LRVectx = FixedMath.mul(LRVectx,
							FixedMath.div(r2r1s, pairDistance));
					LRVecty = FixedMath.mul(LRVecty,
							FixedMath.div(r2r1s, pairDistance));

					countBallsOnSide(xi, yi, xi - (x + LRVectx), yi - (y + LRVecty)); //For Left

					int ownHits = (agent != 0) ? redHits : whiteHits; // Hits on agent side

					// Each opponent ball on the path a struck ball would travel adds 1, and each
					// own ball subtracts 3.
					int priA = 1 + ((agent != 0) ? whiteHits : redHits) - 3 * ownHits;
					int disA = lastSpan;

					countBallsOnSide(xj, yj,
							xj - (x + LRVectx), yj - (y + LRVecty));

					ownHits = (agent != 0) ? redHits : whiteHits; // Hits on agent side
					int otherHits = (agent == 0) ? redHits : whiteHits; // Hits on the other side

					int priB = 1 + otherHits - 3 * ownHits;

					int disB = lastSpan;

					priA += priB;
					disA += disB;

					for (int k = agent; k < 16; k += 2) {

						if (!ballActive[k])
							continue;

						int xk = ballX[k], yk = ballY[k];

						int ldx = xk - x, ldy = yk - y;
						int dist = length(ldx >> 6, ldy >> 6);
						// Keeps only own balls on the chosen side within about 48°. With both >>6
						// shifts, the factor 192 turns the test into cos ≥ 2/3.
						if (192 * (FixedMath.mul(ldx >> 6, LRVectx >> 6) + FixedMath.mul(ldy >> 6, LRVecty >> 6))
								< 2 * FixedMath.mul(r2r1s, dist))
							continue;

						countBallsExcluding(xk, yk, (x + LRVectx), (y + LRVecty), i, j);

						int ownCount = agent == 0 ? whiteCount : redCount;
						int otherCount = agent != 0 ? whiteCount : redCount;

					// Skip when any ball is in the way
					if ((ownCount > 0) || (otherCount > 0))
							continue;

						// Shorter shots weigh more. lastDist is the shot length / 16 set by
						// countBallsExcluding.
						int distanceFactor = FixedMath.div((1 << 16), (lastDist / 8 + (24 << 16)) * 3);
						int priOrd = priA * distanceFactor;

					if (priority < priOrd) {

						// Power grows with the path lengths and is clamped to 40..120 units, the
						// manual range.
						int power = ((4 * ((1 + otherHits) * lastDist + disA)));
						if (power < (0x28 << 16))
							power = (0x28 << 16);
						if (power > (0x78 << 16))
							power = (0x78 << 16);

						priority = priOrd;
						targetBall = k;
							int veX = xk - (x + LRVectx), veY = yk - (y + LRVecty);

						// den is power / |ve|, and the >>4 on both sides cancels. The negated
						// vector sends the own ball toward the contact point at speed power.
						int den = FixedMath.div((power) >> 4, length(
																(veX >> 4),
																(veY >> 4)));

							veX = FixedMath.mul(veX, den);
							veY = FixedMath.mul(veY, den);

						targetVelX = -veX;
						targetVelY = -veY;

							}

						}


					countBallsOnSide(xi, yi,
							xi - (x - LRVectx), yi - (y - LRVecty)); //For Right

						 ownHits = (agent != 0) ? redHits : whiteHits; // Hits on agent side
						 priA = 1 + ((agent != 0) ? whiteHits : redHits)
								- 3 * ownHits;
						 disA = lastSpan;

						 countBallsOnSide(xj, yj,
								xj - (x - LRVectx), yj - (y - LRVecty));

						 ownHits = (agent != 0) ? redHits : whiteHits; // Hits on agent side
						 otherHits = (agent == 0) ? redHits : whiteHits; // Hits on the other side

						 priB = 1 + otherHits - 3 * ownHits;
						 disB = lastSpan;

						priA += priB;
						disA += disB;

						for (int k = agent; k < 16; k += 2) {

							if (!ballActive[k])
								continue;

							int xk = ballX[k], yk = ballY[k];

							int ldx = xk - x, ldy = yk - y;
							int dist = length(ldx >> 6, ldy >> 6);

						if (192 * (FixedMath.mul(ldx >> 6, -LRVectx >> 6) + FixedMath.mul(ldy >> 6, -LRVecty >> 6))
								< 2 * FixedMath.mul(r2r1s, dist))

								continue;

							countBallsExcluding(xk, yk, (x - LRVectx), (y - LRVecty), i, j);

				        int ownCount = agent == 0 ? whiteCount : redCount;
							int otherCount = agent != 0 ? whiteCount : redCount;

						// Skip when any ball is in the way
					if ((ownCount > 0) || (otherCount > 0))
							continue;

						int priOrd = priA * FixedMath.div((1 << 16), (lastDist / 8 + (24 << 16)) * 3);

						if (priority < priOrd) {

								int power = 4 * ((1 + otherHits) * lastDist + disA);
							if (power < (0x28 << 16))
								power = (0x28 << 16);
							if (power > (0x78 << 16))
								power = (0x78 << 16);

							priority = priOrd;
							targetBall = k;
							int veX = xk - (x - LRVectx), veY = yk - (y - LRVecty);
								int den = FixedMath.div((power) >> 4, length(
																(veX >> 4),
																(veY >> 4)));

							veX = FixedMath.mul(veX, den);
							veY = FixedMath.mul(veY, den);

							targetVelX = -veX;
							targetVelY = -veY;

						}

					}

			}
		}

	  	// Direct shots at an opposing ball
			for (int i = agent; i < 16; i += 2) {

				if (!ballActive[i])
					continue;

			for (int j = agent ^ 1; j < 16; j += 2) {

					if (!ballActive[j])
						continue;

					int xi = ballX[i], yi = ballY[i];
					int xj = ballX[j], yj = ballY[j];

					countBallsBetween(xi, yi, xj, yj);

					// Direct shot from own ball i at opponent j, skipped when an own ball or more
					// than one opponent lies in the way.
					int ownCount = agent == 0 ? whiteCount : redCount;
					int otherCount = agent != 0 ? whiteCount : redCount;
					// Skip when an own ball or more than one other ball is in the way
					if ((ownCount > 0) || (otherCount > 1))
						continue;

					int rdx = (xj - xi), rdy = (yj - yi);

					countBallsOnSide(xj, yj, rdx, rdy);

					int ownHits = (agent == 0) ? whiteHits : redHits; // Hits on agent side
					int otherHits = (agent != 0) ? whiteHits : redHits; // Hits on the other side

					// A single opponent in the way also lowers the priority through the divisor (3
					// + otherCount).
					int distanceFactor = FixedMath.div((1 << 16), (lastDist / 8 + (24 << 16)) * (3 + otherCount));

					int priOrd = distanceFactor * (1 + otherHits - 3 * ownHits);

					if (priority < priOrd) {

						priority = priOrd;
						targetBall = i;
						int power = ((4 * ((1 + otherHits) * lastDist + lastSpan)));

						if (power < (0x28 << 16))
							power = (0x28 << 16);
						else if (power > (0x78 << 16))
							power = (0x78 << 16);

						// Same scaling as above, with >>6 shifts: the velocity along (rdx, rdy)
						// has speed power.
						int scalingFactor = FixedMath.div((power) >> 6, length(
								(rdx >> 6),
								(rdy >> 6)));

						targetVelX = FixedMath.mul(rdx, scalingFactor);
						targetVelY = FixedMath.mul(rdy, scalingFactor);

					}
				}
			}

			// Weaker computer players aim less precisely
			if ((targetBall != -1) && (gameDifficulty < 2)) {

				// Aim noise: maxDiff is 3 at gameDifficulty 0 and 2 at gameDifficulty 1. Each of three
				// samples is random % maxDiff, sign kept, times 2.5%, so each axis is off by up to
				// ±15% or ±7.5%. At strength 2 and above the computer shoots exactly.
				int maxDiff=(2-gameDifficulty)+1;

				int deltaX = (random.nextInt() % maxDiff)* targetVelX * 5 / 200;
				deltaX += (random.nextInt() % maxDiff)* targetVelX * 5 / 200;
				deltaX += (random.nextInt() % maxDiff)* targetVelX * 5 / 200;

				targetVelX += deltaX;

				int deltaY = (random.nextInt() % maxDiff) * targetVelY * 5 / 200;
				deltaY += (random.nextInt() % maxDiff) * targetVelY * 5 / 200;
				deltaY += (random.nextInt() % maxDiff) * targetVelY * 5 / 200;

				targetVelY += deltaY;

			}

			// Compensate for the wind drift

			targetVelX -= windVelX;
			// moveBall adds the wind to every step, so subtracting it here makes the net motion
			// match the plan. When targetBall is -1 the result is ignored by planShot and
			// updateSelection.
			targetVelY -= windVelY;

	}

	// Counts the balls near the line from (x0, y0) in direction (dx, dy) up to the table edge
	private void countBallsOnSide(int x0, int y0, int dx, int dy) {

		// Picks the two table edges the ray points toward. The cross-product test below picks the
		// one it reaches first and divides only by the component that drives that exit.
		int edgeX = dx > 0 ? (108 << 16) : (-108 << 16);
		int edgeY = dy > 0 ? (108 << 16) : (-108 << 16);
		int toEdgeX = edgeX - x0,
				toEdgeY = edgeY - y0;

		int endX, endY;

		// Point where the line leaves the table
		if (Math.abs(FixedMath.mul(dx >> 4, toEdgeY >> 4)) < Math.abs(FixedMath.mul(toEdgeX >> 4, dy >> 4))) {

			endY = edgeY;
			endX = x0 + FixedMath.mul(dx,
					FixedMath.div(toEdgeY, dy));

		} else {

			endX = edgeX;
			endY = y0 + FixedMath.mul(dy,
					FixedMath.div(toEdgeX, dx));

		}

		int lineX = endX - x0,
				lineY = endY - y0;

		// lastSpan is the path length / 16, so 96 units gives 6.
		lastSpan = length((lineX >> 4), (lineY >> 4));

		int back = FixedMath.div(20 << 16, lastSpan);
		int rx0 = x0 - FixedMath.mul(lineX, back),
				ry0 = y0 - FixedMath.mul(lineY, back);

		int xdx = x0 - rx0,
				xdy = y0 - ry0;
		int rx2 = endX - rx0,
				ry2 = endY - ry0;

		int h1 = FixedMath.mul(xdx >> 6, xdx >> 6)
				+ FixedMath.mul(xdy >> 6, xdy >> 6);
		int h2 = FixedMath.mul(rx2 >> 6, xdx >> 6)
				+ FixedMath.mul(ry2 >> 6, xdy >> 6);

		int h;

		whiteHits = 0;
		redHits = 0;

		for (int i = 0; i < 16; i++) {

			if (!ballActive[i])
				continue;

			int xTest = ballX[i] - rx0, yTest = ballY[i] - ry0;

			if ((xTest == xdx && yTest == xdy))
				continue;

			// Projection onto the line
			h = FixedMath.mul(xTest >> 6, xdx >> 6)
					+ FixedMath.mul(yTest >> 6, xdy >> 6);

			// Counts balls projecting between the start and the exit point and within about 3.6°
			// of the line (tan < 1/16). Even balls count as whiteHits, odd balls as redHits.
			if ((h > h1) && (h < h2)) {

				// Watch ball on that side
				if ((Math.abs(16 * (FixedMath.mul(yTest >> 6, xdx >> 6)
						- FixedMath.mul(xTest >> 6, xdy >> 6))) < Math.abs(h))) {

					if ((i & 1) == 0)
						whiteHits++;
					else
						redHits++;

				}

			}

		}

	}

	private void countBallsBetween(int xi2, int yi2, int xj2, int yj2) {

		int xdx = xj2 - xi2,
				xdy = yj2 - yi2;

		// lastDist, the shot length / 16, is read by chooseTarget after this call.
		lastDist = length((xdx >> 4), (xdy >> 4));

		int rx0 = xi2 - FixedMath.mul(xdx, FixedMath.div((
				20 << 16), lastDist));

		int ry0 = yi2 - FixedMath.mul(xdy, FixedMath.div((
				20 << 16), lastDist));

		// Rectangle X shift by this line
		xdx = xi2 - rx0;
		xdy = yi2 - ry0;

		// Rectangle Y shift by this line
		int rx2 = xj2 - rx0,
				ry2 = yj2 - ry0;

		int h1 = FixedMath.mul(xdx >> 4, xdx >> 4)
				+ FixedMath.mul(xdy >> 4, xdy >> 4);

		int h2 = FixedMath.mul(rx2 >> 4, xdx >> 4)
				+ FixedMath.mul(ry2 >> 4, xdy >> 4);

		int h;

		whiteCount = 0;
		redCount = 0;

		for (int i = 0; i < 16; i++) {

			if (!ballActive[i])
				continue;

			int x = ballX[i] - rx0,
					y = ballY[i] - ry0;

			// Scan only inner rectangle
			if ((x == xdx && y == xdy) || (x == rx2 && y == ry2))
				continue;

			// Projection onto the line
			h = FixedMath.mul(x >> 4, xdx >> 4)
					+ FixedMath.mul(y >> 4, xdy >> 4);
			// The same narrow-cone test: whiteCount counts even balls and redCount odd ones.
			if ((h > h1) && (h < h2)) {

				int side = (FixedMath.mul(y >> 4, xdx >> 4) - FixedMath
						.mul(x >> 4, xdy >> 4));

				// Watch ball on that side
				if ((16 * Math.abs(side) < h)) {

					if ((i & 1) == 0)
						whiteCount++;
					else
						redCount++;

				}

			}
		}

	}

	// Like countBallsBetween, but ignores the balls ii and ji
	private void countBallsExcluding(int xi2, int yi2, int xj2, int yj2,int ii,int ji) {

		final int xdx = xj2 - xi2,
				xdy = yj2 - yi2;

		lastDist = length((xdx >> 4), (xdy >> 4));

		int rx0 = xi2 - FixedMath.mul(xdx, FixedMath.div((
				20 << 16), lastDist));

		int ry0 = yi2 - FixedMath.mul(xdy, FixedMath.div((
				20 << 16), lastDist));

		// Rectangle X shift by this line
		int xdx1 = xi2 - rx0;
		int xdy1 = yi2 - ry0;

		// Rectangle Y shift by this line
		int rx2 = xj2 - rx0,
				ry2 = yj2 - ry0;

		int xdx1norm = xdx1 >> 4;
		int xdy1norm = xdy1 >> 4;
		int rx2norm = rx2 >> 4;
		int ry2norm = ry2 >> 4;

		int h1 = FixedMath.mul(xdx1norm, xdx1norm)
				+ FixedMath.mul(xdy1norm, xdy1norm);

		int h2 = FixedMath.mul(rx2norm, xdx1norm)
						+ FixedMath.mul(ry2norm, xdy1norm),
				h;

		whiteCount = 0;
		redCount = 0;

		for (int i = 0; i < 16; i++) {

			// The struck pair lies on the path by design and is left out.
			if (!ballActive[i] || (i==ii) || (i==ji)) continue;
			int x = ballX[i] - rx0,
					y = ballY[i] - ry0;

			// Scan only inner rectangle
			if ((x == xdx1 && y == xdy1) || (x == rx2 && y == ry2))
				continue;

			// Projection onto the line
			h = FixedMath.mul(x >> 4, xdx1norm)
					+ FixedMath.mul(y >> 4, xdy1norm);

			if ((h > h1) && (h < h2)) {

				int side = (FixedMath.mul(y >> 4, xdx1norm) - FixedMath
						.mul(x >> 4, xdy1norm));

				// Watch ball on that side
				if ((16 * Math.abs(side) < h)) {

					if ((i & 1) == 0)
						whiteCount++;
					else
						redCount++;

				}

			}

		}

	}

}

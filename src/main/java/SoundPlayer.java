/**
 * Plays the game's sound effects, theme music and vibration from one lowest-priority worker
 * thread, which start() creates once. Callers mostly set static fields: the pending event code,
 * danger, vibration length, and the pause and suspend flags. The worker polls these fields and
 * sleeps 50 ms between passes. On each pass it creates the player backend chosen by GameState when
 * first needed, preloads clips for the sound mode, and turns the pending event into a clip number
 * in currentSound. playPending() hands that number to the player and sets quietUntil from the clip
 * length. On backend 0, chooseSound() later picks a follow-up clip from
 * SoundPlayer3.getPriority().
 */
public final class SoundPlayer implements Runnable {
	private static Thread thread = null;
	
	public SoundPlayer() {
		// run() keeps polling only while it executes on the thread stored here, which is started
		// at the lowest thread priority.
		thread = new Thread(this);
		thread.setPriority(java.lang.Thread.MIN_PRIORITY);
		thread.start();
		started = false;
	}

	private static SoundPlayer instance = null;
	private static boolean busy = false;
	private static volatile boolean started = false;
	
	public static void start() {
		if (instance != null) return;
		instance = new SoundPlayer();
	}

	private static boolean muted = false;
	private static boolean inDanger = false;
	private static boolean silent = false;
	private static float gainLevel = 0;
	
	private static String themePath = "/sounds/theme.mid"; 
	/**
	 * Indices 0 to 7 of this array are the clip numbers held in currentSound. soundLengths gives
	 * each clip's length in the same order, and the number 100 means themePath instead.
	 */
	private static String[] soundPaths = {
		"/sounds/acc_8k.amr","/sounds/acc2_8k.amr","/sounds/dec_8k.amr",
		"/sounds/fade_8k.amr","/sounds/slide_8k.amr",
		"/sounds/l0_8k.amr","/sounds/l1_8k.amr",
		"/sounds/acc3_8k.amr"
	};
	
	//sound durations in milliseconds
	private static int[] soundLengths = {
		11272, 5314, 2350, 4005, 2709, 3502, 7721, 5072
	};
	
	/**
	 * -1 means no clip is queued. playPending() resets it only after the player accepts the clip,
	 * so a refused clip is tried again on the next pass.
	 */
	private static int currentSound = -1;
	private static int pendingSound = 0;
	private static volatile int vibrateMs = 0;
	private static volatile boolean suspended = false;

	private static void initPlayer() {
		if (player != null)
			return;
		// Selects the backend by its number; any other number takes the plain player of
		// count 0.
		if (GameState.getSoundBackend() == 0)
			player = new SoundPlayer3();
		else if (GameState.getSoundBackend() == 1)
			player = new SoundPlayer2();
		else if (GameState.getSoundBackend() == 2)
			player = new MusicPlayer();
		else
			player = new SoundPlayer3();
		// With volume 0 nothing is preloaded and lastMode stays -1, so the worker's mode check
		// loads the clips once sound is turned up.
		if (GameState.getSoundVolume() == 0)
			return;
		else
			loadSounds();
	}
	
	private static SoundPlayer3 player = null;
	private static int lastMode = -1;
	private static long lastPlayTime = 0L;

	private static void loadSounds() {
		//preload sound effects
		try {
				// Mode 0 preloads five clips and mode 1 loads all eight; other modes load none but
				// still record lastMode. If a load throws, lastMode is not updated and the next
				// pass loads again.
				if (GameState.getSoundMode() == 0) {
					player.loadPlayer(soundPaths[0]);
					player.loadPlayer(soundPaths[1]);
					player.loadPlayer(soundPaths[2]);
					player.loadPlayer(soundPaths[5]);
					player.loadPlayer(soundPaths[6]);
				} else if (GameState.getSoundMode() == 1) {
					for (int i = 0; i < soundPaths.length; i++) //load all sound effects
						player.loadPlayer(soundPaths[i]);
				}
				lastMode = GameState.getSoundMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void playPending() {
		if (currentSound < 0)
			return;
		int sound = currentSound;
		String fileName = (sound == 100) ? themePath : soundPaths[sound];
		if (player.playTrack(fileName,sound)) {
			//reset currentSound if successfully played
			lastPlayTime = System.currentTimeMillis();
			// The quiet window ends 100 ms before the clip does: clip 2 (2350 ms) gives now plus
			// 2250 ms. The theme gets 10,000,000 ms, about 2.8 hours.
			if (sound == 100)
				quietUntil = lastPlayTime + 10000000L;
			else
				quietUntil = lastPlayTime + soundLengths[sound] - 100;
			currentSound = -1;
			player.applyVolume();
		}
	}

	private static volatile boolean musicPaused = false;
	public final void run() {
		while (true) {
			try {
				while (Thread.currentThread() == thread) {
					if (busy == false) {
						if (vibrateMs > 0) {
							DR.m_pDisplay.vibrate(vibrateMs);
							vibrateMs = 0;
						}
						// While suspended or with the sound off the player is reset, unless its
						// volume is already 0.
						if (suspended || GameState.getSoundVolume() <= 0) {
							if ((player != null) && (player.getVolume() == 0))
								;//do nothing
							else if (player != null) {
								player.reset();
							}
						} else {
							if (player == null)
								initPlayer();
							if (lastMode != GameState.getSoundMode())
								loadSounds();
							busy = true;
							if (musicPaused) {
								//pause playback loop and stop music
								player.stop();
							} else if (player.getVolume() != GameState.getSoundVolume())
								player.applyVolume();
							if (!musicPaused && GameState.getSoundMode() == 2) {
								if (SoundPlayer3.getPriority() != 100) {
									currentSound = 100;
									playPending();
								}
							}
							//process current pending sound effect
							else if (!musicPaused && GameState.getSoundVolume() > 0) {
								boolean soundSelected = false;
								// pendingSound is never cleared in this class, so the event is
								// handled on every pass until setPendingSound() changes it. Code 1
								// queues clip 5 and code 50 queues clip 0. Any other code above 2
								// queues clip 2 unless getPriority() is 2 or 5.
								if (pendingSound != 0) {
									//process pending event
									if (pendingSound == 1) {
										currentSound = 5;
										soundSelected = true;
									}
									if (pendingSound == 50) {
										currentSound = 0;
										soundSelected = true;
									}
									if (!soundSelected && pendingSound > 2) {
										if (SoundPlayer3.getPriority() == 2 || SoundPlayer3.getPriority() == 5) {
											//keep the current sound
										} else
											currentSound = 2;
										soundSelected = true;
									}
									if (!soundSelected) {
										// For the remaining codes (2 or negative), danger queues
										// clip 0 and restarts the timer. Otherwise clip 2 is
										// queued when getPriority() is 0, 1, 6 or 7 and over 1000
										// ms have passed since the last play.
										if (inDanger) {
											currentSound = 0;
											soundSelected = true;
											lastPlayTime =
												System.currentTimeMillis();
										} else {
											if (
												SoundPlayer3.getPriority() == 0 ||
												SoundPlayer3.getPriority() == 1 ||
												SoundPlayer3.getPriority() == 7 ||
												SoundPlayer3.getPriority() == 6
												) {
													if (System.currentTimeMillis() - lastPlayTime > 1000) {
														currentSound = 2;
														soundSelected = true;
													}
											}
										}
									}
									if (!soundSelected) {
										if (SoundPlayer3.getPriority() == 4)
											currentSound = 2;
									}
									//no sound chosen for this event
									if (currentSound != -1 || GameState.getSoundBackend() != 0 || GameState.getSoundMode() >= 2)
										;//do nothing
									else if (quietUntil > 0L) {
										// Only with nothing queued, backend 0 and mode 0 or 1 does
										// reaching quietUntil let chooseSound() queue a follow-up
										// clip.
										if (System.currentTimeMillis() >= quietUntil) {
											//previous sound has finished
											chooseSound();
										}
									}
								}
								//play most recently chosen effect
								playPending();
							}
							busy = false;
						}
						try {Thread.sleep(50L);} catch (Exception e) { }
					}
				}
			} catch (Exception e) {
				// A pass that failed midway frees the worker for the next one.
				busy = false;
			}
		}
	}

	public static void clearSuspend() {
		suspended = false;
	}

	private static volatile long quietUntil = 0L;
	/**
	 * Maps getPriority() to the next clip. For example, 0 gives clip 1 in danger and clip 6
	 * otherwise, and a value with no case leaves currentSound unchanged.
	 */
	private static void chooseSound() {
		if (SoundPlayer3.getPriority() == 100) {
			currentSound = 100;
		}
		if (SoundPlayer3.getPriority() == 4) {
			currentSound = 7;
		}
		if (SoundPlayer3.getPriority() == 0) {
			if (inDanger) {
				currentSound = 1;
			} else
				currentSound = 6;
		}
		if (SoundPlayer3.getPriority() == 1) {
			currentSound = 6;
		}
		if (SoundPlayer3.getPriority() == 7) {
			currentSound = 6;
		}
		if (SoundPlayer3.getPriority() == 6) {
			currentSound = 6;
		}
		if (SoundPlayer3.getPriority() == 2) {
			currentSound = 5;
		}
		if (SoundPlayer3.getPriority() == 5) {
			currentSound = 5;
		}
	}

	public static void selectAndPlay() {
		chooseSound();
		playPending();
	}

	public static void pauseMusic() {
		musicPaused = true;
	}
	
	/**
	 * Playback resumes here at once; while musicPaused was set, the worker stopped the player on
	 * every pass.
	 */
	public static void resumeMusic() {
		musicPaused = false;
		if (player != null)
			player.play();
	}
	
	/**
	 * The player is reset at once, and the worker keeps resetting it each pass (unless its volume
	 * is 0) until clearSuspend().
	 */
	public static void suspend() {
		suspended = true;
		if (player != null)
			player.reset();
	}

	public static void setVibrateMs(int ms) {
		if (instance == null)
			initPlayer();
		vibrateMs = ms;
	}

	public static void setDanger(boolean danger) {
		inDanger = danger;
	}

	public static void setPendingSound(int sound) {
		pendingSound = sound;
	}
}

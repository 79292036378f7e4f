/**
 * The game's shared state: the current screen, the online flags and what the score server sent,
 * the store links, and the shape ids that GameCanvas tells bones apart by.
 */
public final class GameState
{
	/** The screen: 1 intro, 2 main menu, 3 level select, 4 play, 5 result, 6 help, 7 scores. */
	static int state = 1;
	/**
	 * Must agree with the 30-entry arrays in LevelData, ScoreStore and starThresholds.
	 */
	static int levelCount = 30;
	
	static int[][] frameOffsets;
	/** Penguins left after the one on the launcher. */
	static int penguinsRemaining;
	/** Per level, the countdown score (from 1000) that earns three stars. */
	static int[] starThresholds = {
		960, 960, 950, 950, 950, 940, 940, 940, 930, 930,
		930, 920, 920, 920, 910, 910, 910, 900, 900, 900,
		890, 890, 890, 880, 880, 880, 870, 870, 860, 860
	};
	static boolean newRecord;
	
	/**
	 * HttpRequest sets loading while a request runs, clears hasScores only after a successful
	 * answer, and sets dataUnavailable on any failure.
	 */
	static boolean hasScores = true,
					loading,
					submitDone,
					submitOk,
					feedbackOk,
					dataUnavailable;
	
	/**
	 * Sized to readScores' 20-row cap; readScores replaces these arrays with new ones.
	 */
	static String[] rankNames = new String[20],
					rankScores = new String[20],
					rankCountries = new String[20];
	static int rankCount;
	static String rank;
	
	static String storeCode, facebookUrl, moreGamesUrl, sparkyUrl, greedyUrl, greedyAltUrl,
					flummoxUrl, snapUrl;
	
	// Shape ids of the bones GameCanvas acts on. None is an id it tests by number.
	static int penguinKind		= 10,
				penguinKindAlt	= 11,
				blackPenguinKind= 12,
				ballKind		= 13,
				cubeKind		= 14,
				spikeKind		= 15,
				fireKind		= 30,
				brickKind		= 31,
				starKind		= 32,
				bunnyKind		= 33,
				slabKind		= 34,
				switchKind		= 35;
}

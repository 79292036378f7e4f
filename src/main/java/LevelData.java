/**
 * The actors of the 30 levels: how many penguins each level gives, how many extra actors it
 * places in the playfield (levels 8 and 9 have one black penguin), and the kind of every actor,
 * penguins first and the extra actor last.
 */
public final class LevelData
{
	/**
	 * Each entry is the number of penguin entries at the start of that level's actorKinds row.
	 */
	static int[] penguinCounts = {
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
		4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
		5, 5, 5, 5, 5, 5, 5, 5, 5, 5
	};
	
	/**
	 * Indexed from 0: entries 7 and 8 are levels 8 and 9.
	 */
	static int[] extraActorCounts = {
		0, 0, 0, 0, 0, 0, 0, 1, 1, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	static int[][] actorKinds;
	
	static
	{
		int p = GameState.penguinKind,
			q = GameState.penguinKindAlt,
			b = GameState.blackPenguinKind;
		// Row length is penguinCounts plus extraActorCounts; penguins alternate p, q, and any
		// extra actor comes last.
		actorKinds = new int[][] {
			{p, q, p},
			{p, q, p},
			{p, q, p},
			{p, q, p},
			{p, q, p},
			{p, q, p},
			{p, q, p},
			{p, q, p, b},
			{p, q, p, b},
			{p, q, p},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p},
			{p, q, p, q, p}
		};
	}
}

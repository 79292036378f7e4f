import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved progress. The player's store holds the name (record 1) and the uid (record 2), and
 * stays open while the game runs. The progress store holds one record with the unlocked levels,
 * stars, best scores and shown achievements.
 */
public final class ScoreStore
{
	static RecordStore recordStore;
	private static RecordStore progressStore;
	/** Opens of the player's store not yet closed. MIDP counts them, but not every host does. */
	private static int opens;
	
	static int[] levelScores = new int[30];
	private static boolean[] unlocked = new boolean[30];
	private static int[] stars = new int[30];
	private static boolean[] achievementsShown = new boolean[10];
	
	public ScoreStore()
	{
		open();
		try
		{
			progressStore = RecordStore.openRecordStore("progress", true);
			// A new store keeps the defaults: every level locked, no stars, no scores.
			if(progressStore.getNumRecords() == 0)
				return;
			// The field order must match save(): per level unlocked, stars, score, then the 10
			// achievement flags.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(progressStore.getRecord(1)));
			for(int i = 0; i < 30; ++i)
			{
				unlocked[i] = in.readBoolean();
				stars[i] = in.readInt();
				levelScores[i] = in.readInt();
			}
			for(int i = 0; i < 10; ++i)
				achievementsShown[i] = in.readBoolean();
		}
		catch(Exception e)
		{
			// A short or damaged record keeps the values read before the failure and defaults for
			// the rest.
			e.printStackTrace();
		}
	}
	
	/** Opens the player's store; each call pairs with one close(). */
	static void open()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("player", true);
			// Counted only when the open succeeds, so close() is not owed for a failed open.
			++opens;
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	static void close()
	{
		try
		{
			// The store stays open until the last open is closed.
			if(--opens == 0)
				recordStore.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	private static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int i = 0; i < 30; ++i)
			{
				out.writeBoolean(unlocked[i]);
				out.writeInt(stars[i]);
				out.writeInt(levelScores[i]);
			}
			for(int i = 0; i < 10; ++i)
				out.writeBoolean(achievementsShown[i]);
			byte[] b = bytes.toByteArray();
			// The first save adds record 1; later saves overwrite it.
			if(progressStore.getNumRecords() == 0)
				progressStore.addRecord(b, 0, b.length);
			else
				progressStore.setRecord(1, b, 0, b.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static byte[] readPlayer(int record)
	{
		try
		{
			// A record not yet written reads as null.
			if(recordStore.getNumRecords() >= record)
				return recordStore.getRecord(record);
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private static void writePlayer(int record, byte[] b)
	{
		try
		{
			// Records are added in order, so a missing record 1 is added before record 2.
			while(recordStore.getNumRecords() < record)
				recordStore.addRecord(null, 0, 0);
			recordStore.setRecord(record, b, 0, b.length);
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	static String getPlayerName()
	{
		byte[] b = readPlayer(1);
		// A missing name reads as "". new String and getBytes both use the platform default
		// encoding, so they match.
		return b == null ? "" : new String(b);
	}
	
	static void setPlayerName(String name)
	{
		writePlayer(1, name.getBytes());
	}
	
	static long getPlayerUid()
	{
		byte[] b = readPlayer(2);
		// An absent or empty record reads as uid 0.
		return b == null || b.length == 0 ? 0 : Long.parseLong(new String(b));
	}
	
	static void setPlayerUid(long uid)
	{
		writePlayer(2, Long.toString(uid).getBytes());
	}
	
	static void unlockLevel(int level, boolean value)
	{
		// Each change writes the whole progress record at once.
		unlocked[level] = value;
		save();
	}
	
	static boolean isUnlocked(int level)
	{
		return unlocked[level];
	}
	
	static int getStars(int level)
	{
		return stars[level];
	}
	
	/** A replay keeps the most stars the level has earned. */
	static void setStars(int count, int level)
	{
		if(count > stars[level])
			stars[level] = count;
		save();
	}
	
	/** Keeps the best score of the level and flags a beaten record. */
	static void saveScore(int level, int score)
	{
		// A tie keeps the old score, does not flag a record and does not save.
		if(score > levelScores[level])
		{
			levelScores[level] = score;
			GameState.newRecord = true;
			save();
		}
	}
	
	static int getBestScore(int level)
	{
		return levelScores[level];
	}
	
	static boolean isAchievementShown(int index)
	{
		return achievementsShown[index];
	}
	
	static void setAchievementShown(int index, boolean value)
	{
		achievementsShown[index] = value;
		save();
	}
}

/*
 * Holds a set of bones together with channels, tracks, track-to-bone targets, updaters, keys,
 * constraints and an envelope of weights, and advances them one step for each solve call. readFrom
 * builds a skeleton from sections of a DataReader, and copyBones clones another skeleton's parts
 * into this one, remapping bone references through a table indexed by bone id. solve applies
 * tracks, pre-steps the visible bones, and re-sorts them by sweepMin. It then sweeps them to
 * collect contacts between overlapping pairs, tests updater points against bones, iterates
 * channels and contacts, and integrates, damps, resolves and ends the step. Each growable array is
 * filled from index 0 up to its count, and its grow helper adds 32 slots once the count reaches
 * the length.
 */
import java.util.Vector;

public final class Skeleton
{
	/**
	 * Passed to applyForce and to every updater in solve; resetBudget and tag 7 of readFrom
	 * replace it.
	 */
	private Fixed	budget = new Fixed(0, 409600);
	/**
	 * solve damps bones by 4096 minus these offsets, so an offset of 410 gives a factor of 3686.
	 */
	private int		offsetX = 0,
					offsetY = 0;
	
	static int quality = 204;
	/**
	 * Computed once at class load from the initial quality: 16777216 / 204 = 82241 with integer
	 * division, and later changes to quality do not alter it.
	 */
	static long tileSize = 16777216 / quality;
	
	/**
	 * iterations is the number of channel and contact rounds in solve, and passes caps the contact
	 * error checks.
	 */
	private static int iterations = 10,
						passes = 5;
	
	protected Transforms transforms	= new Transforms();
	
	private ConstraintSet constraints = new ConstraintSet();
	/**
	 * Scratch list for the sweep in solve, reused across calls; null entries are bones already
	 * dropped from the sweep.
	 */
	private Bone[] activeList = new Bone[128];
	/**
	 * sortBones uses these bounds to pick the visible range, and the defaults are the extreme int
	 * values.
	 */
	private int clipStart = 0x80000000,
				clipEnd	= 0x7FFFFFFF;
	
	int 	boneCount	= 0;
	Bone	bones[]		= new Bone[128];
	/**
	 * endVisible starts at 0, because boneCount is still 0 when this field is initialised;
	 * sortBones sets the real range.
	 */
	private int boneIdCounter = 0, firstVisible = 0, endVisible = boneCount;
	private Envelope weights = new Envelope();

	int	contactCount = 0;
	Contact	contacts[] = new Contact[128];
	static int counter = 0;
	static Contact[] sharedContacts = new Contact[32];
	
	int	channelCount = 0;
	Channel channels[] = new Channel[32];
	
	private Vector updaters = new Vector(), keys = new Vector();
	
	/**
	 * The target arrays are parallel and indexed by target slot; targetTrackIndices holds indices
	 * into tracks.
	 */
	Track tracks[] = new Track[32];
	int trackCount = 0;
	Bone targetBones[] = new Bone[32];
	int targetTrackIndices[] = new int[32];
	int targetWeights[] = new int[32];
	int targetOffsets[] = new int[32];
	int targetCount = 0;
	
  public static int getQuality()    { return quality;    }
  public final Transforms getTransforms(){ return transforms; }
  
  public final Bone[] copyBones(Skeleton template)
  {
    // Sized by the template's id counter, so every template bone id is a valid index.
    Bone[] newBones = new Bone[template.boneIdCounter];
  	for(int i = 0; i < template.boneCount; ++i)
    {
      Bone b = template.bones[i].copy();
      // addBone gives the copy a new id in this skeleton, so newBones is keyed by the template's
      // id, not the copy's.
      addBone(b);
      b.preStep(0);
      newBones[template.bones[i].id] = b;
    }
  	
    for(int i = 0; i < template.channelCount; ++i)
      addChannel(template.channels[i].copy(newBones));
    
    for(int i = 0; i < template.trackCount; ++i)
      addTrack(new Track(template.tracks[i]));
    
    for(int i = 0; i < template.targetCount; ++i)
    {
      Bone b = template.targetBones[i] == null ? null : newBones[template.targetBones[i].id];
      // The template's track index is reused as is, so this matches only if this skeleton had no
      // tracks before the copy.
      Track t = tracks[template.targetTrackIndices[i]];
      bindTarget(b, t);
      // bindTarget zeroes weight and offset, so they are copied afterwards; using i assumes this
      // skeleton started with no targets.
      targetWeights[i] = template.targetWeights[i];
      targetOffsets[i] = template.targetOffsets[i];
    }
    
    for(int i = 0; i < template.updaters.size(); ++i)
      addUpdater(((Updater)template.updaters.elementAt(i)).copy(newBones));
    
    for(int i = 0; i < template.keys.size(); ++i)
    {
      Key k = ((Key)template.keys.elementAt(i)).copy();
      // A key whose copy returns null is dropped.
      if(k != null)
        keys.addElement(k);
    }
    
    Vector list = template.constraints.getConstraints();
    for(int i = 0, size = list.size(); i < size; ++i)
      addConstraint(((Constraint)list.elementAt(i)).copy(newBones));
    
    for(int i = 0; i < template.weights.count; ++i)
      weights.add(new Fixed(template.weights.starts[i]), new Fixed(template.weights.ends[i]), template.weights.values[i]);
    
		return newBones;
	}
	
	public final void addBone(Bone b)
	{
		if(b == null)
			return;
		
		// Ids come from a counter that only rises, so an id is not reused within a skeleton.
		b.id	= boneIdCounter++;
		bones = growBones(bones, boneCount);
		
		bones[boneCount++] = b;
		transforms.addShape(b.shape);
		// Re-sorting after each add keeps bones ordered by sweepMin and refreshes the visible
		// range before onAdded runs.
		sortBones();
		b.onAdded();
	}
	
	private void addUpdater(Updater u)
	{
		if(u == null)
			return;
		
		updaters.addElement(u);
	}
	
	private void bindTarget(Bone b, Track t)
	{
		growTargets(targetCount);
		targetBones[targetCount] = b;
		// Tracks are found by identity; if t is absent, the index slot keeps its previous value (0
		// in newly grown space).
		for(int i = 0; i < trackCount; ++i)
		{
			if(tracks[i] == t)
			{
				targetTrackIndices[targetCount] = i;
				break;
			}
		}
		targetWeights[targetCount] = 0;
		targetOffsets[targetCount++] = 0;
	}
	
	private void growTargets(int len)
	{
		targetBones = growBones(targetBones, len);
		targetTrackIndices = growInts(targetTrackIndices, len);
		targetWeights = growInts(targetWeights, len);
		targetOffsets = growInts(targetOffsets, len);
	}
	
	static final int[] growInts(int[] a, int len)
	{
		// Callers pass the count about to be written, so after the call index len is valid: length
		// 32 with len 32 grows to 64.
		if(a.length <= len)
		{
			int[] t = new int[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	static final short[] growShorts(short[] a, int len)
	{
		if(a.length <= len)
		{
			short[] t = new short[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	private static Bone[] growBones(Bone[] a, int len)
	{
		if(a.length <= len)
		{
			Bone[] t = new Bone[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	static final Contact[] growContacts(Contact[] a, int len)
	{
		if(a.length <= len)
		{
			Contact[] t = new Contact[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	static final Fixed[] growFixeds(Fixed[] a, int len)
	{
		if(a.length <= len)
		{
			Fixed[] t		= new Fixed[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	public final Bone findBoneById(int id)
	{
		int i = 0;
		// A linear scan, because bones are ordered by sweepMin rather than by id; returns null
		// when no bone has the id.
		for(i = 0; i < boneCount; ++i)
		{
			if(bones[i].id == id)
				break;
		}
		if(i >= boneCount)
			return null;
		
		return bones[i];
	}
	
	private void addChannel(Channel n)
	{
		if(n != null)
		{
			channels = growChannels(channels, channelCount);
			channels[channelCount++] = n;
		}
	}
	
	private static Channel[] growChannels(Channel[] a, int len)
	{
		if(a.length <= len)
		{
			Channel[] t = new Channel[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	private void addTrack(Track n)
	{
		if(n != null)
		{
			tracks = growTracks(tracks, trackCount);
			tracks[trackCount++] = n;
		}
	}
	
	private static Track[] growTracks(Track[] a, int len)
	{
		if(a.length <= len)
		{
			Track[] t = new Track[a.length + 32];
			System.arraycopy(a, 0, t, 0, a.length);
			a = t;
		}
		return a;
	}
	
	private void addConstraint(Constraint s)
	{
		constraints.add(s);
	}
	
  public final void resetBudget(int quality)
  {
    budget = new Fixed(0, 1433600);
  }
  
	public final void solve()
	{
		Bone[] b						= bones;
		Channel aChannels[] 			= channels;
		
		// Tracks drive their target bones before forces and preStep; slots without a bone are
		// skipped.
		for(int i = 0; i < targetCount; ++i)
		{
			if(targetBones[i] != null)
				tracks[targetTrackIndices[i]].apply(i, this);
		}
		
		for(int i = 0, l = keys.size(); i < l; ++i)
			keys.elementAt(i);
		
		// Only bones in the visible range are stepped, and force goes only to those that are
		// movable and force-enabled.
		for(int i = firstVisible; i < endVisible; ++i)
		{
			if(b[i].movable && b[i].forceEnabled)
				b[i].applyForce(budget);
			b[i].preStep(quality);
		}
		
		for(int i = 0; i < contactCount; ++i)
			contacts[i] = null;
		
		contactCount				= 0;
		weights.clear();
		// Sorting after preStep lets the sweep below use the bounds as they stand after this
		// step's preStep and recompute the visible range.
		sortBones();
    
		int activeCount	= 0;
		int liveCount = 0;
		// Sweep and prune: bones come in rising sweepMin order, and activeList holds earlier bones
		// whose sweepMax may still reach the current one.
		for(int i = firstVisible, l = endVisible; i < l; ++i)
		{
			int currMin = b[i].sweepMin;
			weights.track(this, b[i]);
			for(int j = 0; j < activeCount; ++j)
			{
				if(activeList[j] == null)
					continue;
				// Every later bone has a sweepMin of at least currMin, so a bone ending before
				// currMin cannot meet any of them and is dropped for good.
				if(activeList[j].sweepMax < currMin)
				{
					activeList[j] = null;					
					--liveCount;
					continue;
				}
				// Pairs whose cross ranges do not overlap cannot touch.
				if(b[i].crossMin > activeList[j].crossMax || activeList[j].crossMin > b[i].crossMax)
					continue;
				
				Bone b1 = b[i], b2 = activeList[j];
				// A pair is tested only if one bone is movable, both are collidable and their
				// groups share no bit: groups 1 and 2 give 0 and are tested, while 3 and 1 are
				// skipped.
				if((b1.movable || b2.movable) && (b1.group & b2.group) == 0 && b1.collidable && b2.collidable)
				{
					// Fans are tested part by part, and a shape that is not a Fan counts as one
					// part 0; a 3-part fan against a plain shape makes 3 collideParts calls.
					if((b1.shape instanceof Fan) || (b2.shape instanceof Fan))
					{
						int fa1 = 1, fa2 = 1;
						if(b1.shape instanceof Fan)
							fa1 = ((Fan)b1.shape).getPartCount();
						if(b2.shape instanceof Fan)
							fa2 = ((Fan)b2.shape).getPartCount();
						
						for(int i1 = 0; i1 < fa1; ++i1)
						{
							for(int j1 = 0; j1 < fa2; ++j1)
							{
								Contact n	= Solver.collideParts(b1, i1, b2, j1);
								if(n != null)
								{
									contacts		= growContacts(contacts, this.contactCount);
									contacts[this.contactCount] = n;
									++this.contactCount;
								}
							}
						}
					}
					else
					{
						Contact n	= Solver.collide(b1, b2);
							
						if(n != null)
						{
							contacts		= growContacts(contacts, this.contactCount);
							contacts[this.contactCount] = n;
							++this.contactCount;
						}
					}
				}
			} // loop j
			
			// The current bone joins the list only after it has been tested against the earlier
			// ones, so each pair is tested once.
			activeList = growBones(activeList, activeCount);
			activeList[activeCount++] = b[i];
			++liveCount;
			// liveCount counts the live entries. Once the list is more than twice that size, the
			// gaps left by dropped bones are squeezed out so the inner loop stays short.
			if(activeCount > (liveCount << 1))
			{
				// Two pointers: start finds a gap from the front and end finds a live bone from
				// the back, which fills the gap. With [A,-,-,-,B], B moves to index 1 and the
				// count becomes 2. The order of live entries is not kept, which the sweep does not
				// need.
				int start = 0;
				int end = activeCount;
				Bone[] af = activeList;
				int f = end;
				end--;
				while(start < end)
				{
					while(af[start] != null && start < end)
						start++;
					while(af[end] == null && start < end)
						end--;
					
					if(start < end)
					{
						af[start] = af[end];
						af[end] = null;
					}
					if(af[end] == null)
					f = end;
					end--;
				} // while
				while(f > 0 && af[f - 1] == null)
				f--;
				activeCount = f;
			} // if
		} // for i
		
		weights.flush();
		for(int i = firstVisible, l = endVisible; i < l; ++i)
			b[i].postCollide();
		
		// Each contact is cleared of processed and registered with both of its bones before
		// sorting and preparation.
		for(int i = 0; i < this.contactCount; ++i)
		{
			Contact n = contacts[i];
			n.processed = false;

			n.first.addContact(n);
			n.second.addContact(n);
		}
		
		Contact.sortAll(contacts, this.contactCount);
		Contact.prepareAll(contacts, this.contactCount, weights);

		for(int i = 0, l = updaters.size(); i < l; ++i)
			((Updater)updaters.elementAt(i)).apply(budget, quality);
		
		for(int i = 0, l = this.updaters.size(); i < l; ++i)
		{
			Updater u = (Updater)this.updaters.elementAt(i);
			if(!u.active)
				continue;

			// j only moves forward. Points skipped because they lie before one bone's sweepMin
			// also lie before every later bone, since bones are sorted by sweepMin.
			for(int j = 0, k = firstVisible, l1 = endVisible; k < l1; ++k)
			{
				while(j < u.pointCount && (u.pointStates[j] <= 0 || b[k].sweepMin > u.pointSweep[j]))
					++j;
				
				for(int h = j; h < u.pointCount; ++h)
				{
					// The scan stops at the first active point at or past the bone's sweepMax, so
					// later points are found only if points are in rising pointSweep order.
					if(!(u.pointStates[h] <= 0 || b[k].sweepMax > u.pointSweep[h]))
						break;
					
					// A hit needs an active point strictly inside the bone's cross range, and
					// intersect may still return null.
					if(u.pointStates[h] > 0 && b[k].crossMin < u.pointCross[h] && b[k].crossMax > u.pointCross[h])
					{
						Fixed n = Solver.intersect(b[k], u.pointSweep[h], u.pointCross[h]);
						if(n != null)
							u.setHit(n, h);
					}
				}
			}
			
			weights.trackUpdater(u);
		}
		
		for(int i = 0; i < this.contactCount; ++i)
			contacts[i].init();
		
		for(int i = 0; i < channelCount; ++i)
			aChannels[i].prepare();
		
		// Channels and contacts take turns for each round, and the static iteration counter is
		// shared with the error loop below.
		for(iteration = 0; iteration < iterations; ++iteration)
		{
			for(int i = 0; i < channelCount; ++i)
				aChannels[i].iterate();
			
			for(int i = 0; i < this.contactCount; ++i)
				contacts[i].iterate();
		}
		
		int dampX		= 4096 - offsetX;
		int dampY		= 4096 - offsetY;
		for(int i = firstVisible, l = endVisible; i < l; ++i)
		{
			b[i].integrate(quality);
			b[i].damp(dampX, dampY);
		}
		
		// Contacts are resolved after bones have been integrated and damped.
		for(int i = 0; i < this.contactCount; ++i)
			contacts[i].resolve(quality);
		
		long maxError = 0;
		// maxError keeps the largest contact error seen. Once it is below 32, the remaining passes
		// are skipped.
		for(iteration = 0; iteration < passes; ++iteration)
		{
			for(int i = 0; i < this.contactCount; ++i)
			{
				long e = contacts[i].getError();
				maxError = maxError < e ? e : maxError;
			}
			if(maxError < 32)
				break;
		}
		
		for(int i = firstVisible, l = endVisible; i < l; ++i)
			b[i].endStep(quality);
		
		for(int i = 0; i < updaters.size(); ++i)
			((Updater)updaters.elementAt(i)).finish();
	}
	
	/**
	 * -1 marks an empty slot. Live entries are moved into the front gaps from the back, and the
	 * live count is returned.
	 */
	static final int compactInts(int[] a, int len)
	{
		int start = 0;
		int end = len;
		int f = len;
		end--;
		while(start < end)
		{
			// With [5,-1,7], the 7 moves into index 1 and 2 is returned; [5,-1,-1] needs no move,
			// and trimming the trailing -1s gives 1. When len is 0, 0 is returned.
			while(a[start] != -1 && start < end)
			start++;
			while(a[end] == -1 && start < end)
			end--;
			
			if(start < end)
			{
				a[start] = a[end];
				a[end] = -1;
				f = end;
			}
			end--;
		} // while
		while(f > 0 && a[f - 1] == -1)
			f--;
		return f;
	}
	
	private final void sortBones()
	{
		// Stable insertion sort by sweepMin, which costs little when the order has changed only
		// slightly since the last call.
		for(int h = 1; h < boneCount; ++h)
		{
			Bone o = bones[h];
			int i;
			for(i = h - 1; i >= 0 && bones[i].sweepMin > o.sweepMin; --i)
				bones[i + 1] = bones[i];
			bones[i + 1] = o;
		}
		firstVisible = -1;
		endVisible = boneCount;
		// firstVisible is the first bone whose sweepMax exceeds clipStart, and endVisible is one
		// past the last bone whose sweepMin is below clipEnd. If no bone meets a test, the range
		// falls back to 0 or to boneCount.
		for(int i = 0; i < boneCount; ++i)
		{
			if(firstVisible < 0 && bones[i].sweepMax > clipStart)
				firstVisible = i;
			if(bones[i].sweepMin < clipEnd)
				endVisible = i + 1;
		}
		if(firstVisible < 0)
			firstVisible = 0;
	}
	
	public final int getBoneCount()
  { return boneCount; }
  
	public final Bone[] getBones()
  { return bones; }
  
	public final Channel[] getChannels()
  { return channels; }
	
	/**
	 * Static, so all Skeleton instances share this counter.
	 */
	static int iteration;
	
	public static Skeleton readFrom(DataReader r)
	{
		int version = r.getVersion();

		// Accepts only a high byte of 0x01 to 0x0A: 0x0905 passes, while 0x0B00 and 0x0050 return
		// null.
		if((version & 0xFF00) < 0x0100 || (version & 0xFF00) > 0x0A00)
			return null;
		
		Skeleton skeleton = new Skeleton();
		Vector bones = new Vector(), vc = new Vector();
		
		// Tag 0 matches no case, so the first pass reads nothing; tagged data then reads its first
		// tag, and -1 ends the loop.
		int tag = 0;
		while(tag != -1)
		{
			switch(tag)
			{
			case 1:
				int l = r.readInt();
				for(int i = 0; i < l; ++i)
					vc.addElement(Vertex.read(r, null));
				
				// Compares the full version, so 0x0800 has no fan list while 0x0801 has one.
				if(version > 0x0800)
				{
					l = r.readInt();
					for(int i = 0; i < l; ++i)
						vc.addElement(Fan.read(r, null, vc));
				}
				// vc holds vertices and then fans, and later Bone.read and Fan.read calls resolve
				// shapes against it.
				skeleton.transforms.addShapes(vc);
				break;
				
			case 2:
				l = r.readInt();
				Bone b = null;
				for(int i = 0; i < l; ++i)
				{
					b = Bone.read(r, vc, null);
					// The bones vector keeps file order for index lookups in later sections,
					// whereas addBone reorders skeleton.bones by sweepMin.
					bones.addElement(b);
					skeleton.addBone(b);
				} // i
				break;
				
			case 3:
				l = r.readInt();
				Channel t = null;
				for(int i = 0; i < l; ++i)
				{
					int type = r.readInt();
					switch(type)
					{
					case 0:
						t = Rule.read(r, bones, null);
						break;
						
					case 1:
						t = Curve.read(r, bones, null);
						break;
						
					case 3:
						t = Lookup.read(r, bones, null);
						break;
						
					// Type 2 and unknown types give null, which addChannel drops.
					default:
						t = null;
						break;
					}
					skeleton.addChannel(t);
				} // i
				break;
				
			case 4:
				l = r.readInt();
				for(int i = 0; i < l; ++i)
				{
					Track tk = Track.read(r);
					if(tk != null)
						skeleton.addTrack(tk);
				} // i
				
				// A negative count is clamped to 0.
				skeleton.targetCount = r.readInt();
				if(skeleton.targetCount < 0)
					skeleton.targetCount = 0;
				for(int i = 0; i < skeleton.targetCount; ++i)
				{
					skeleton.growTargets(i);
					int ti = r.readInt();
					int bi = r.readInt();
					// ti is checked against l, the number of tracks read, including any dropped as
					// null. Two more ints are read only when this check passes, so an entry takes
					// 2 or 4 ints.
					if(bi >= 0 && bi < bones.size() && ti < l)
					{
						int trackIndex = r.readInt();
						int boneIndex = r.readInt();
						if(trackIndex >= 0 && trackIndex < skeleton.trackCount && boneIndex >= 0 && boneIndex < bones.size())
						{
							// A slot that fails the checks keeps a null bone, and solve skips it.
							skeleton.targetTrackIndices[i] = trackIndex;
							skeleton.targetBones[i] = (Bone)bones.elementAt(boneIndex);
						}
					}
				} // i
				break;
				
			case 5:
				l = r.readInt();
				for(int i = 0; i < l; ++i)
					skeleton.addConstraint(Constraint.read(r, skeleton, null));
				break;
				
			case 6:
				skeleton.weights = Envelope.read(r);
				break;
				
			case 7:
				skeleton.budget = r.readFixed();
				if(r.getVersion() > 0x0900)
				{
					skeleton.offsetX = r.readFixedValue();
					skeleton.offsetY = r.readFixedValue();
				}
				else
				{
					// Older data stores one value v, and both offsets become 4096 - v.
					skeleton.offsetX = skeleton.offsetY = 4096 - r.readFixedValue();
				}
				if(r.getVersion() > 0x0700)
					r.skipValue();
				break;
				
			case 8:
				l = r.readInt();
				for(int i = 0; i < l; ++i)
					skeleton.addUpdater(Updater.read(r, skeleton, null));
				break;
			}
			
			// Tagged versions read the next section tag after each section.
			if((version & 0xFF00) != 0x0100)
			{
				tag = r.readInt();
				continue;
			}
			
			// version 1 data has no tags: sections 1, 2, 3 and 5 follow in order
			if(++tag == 4)
				++tag;
			if(tag > 5)
				break;
		} // while
		
    r.finish();
		return skeleton;
	}
}

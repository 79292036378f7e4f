/**
 * A key of the skeleton's key list. Nothing in the level format creates keys; copyBones copies
 * them and solve visits them.
 */
final class Key
{
	final Key copy()
	{
		// Key has no fields, so the copy can be the same instance.
		return this;
	}
}

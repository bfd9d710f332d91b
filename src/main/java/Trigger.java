import java.util.Vector;

/**
 * The path nodes of a level: each object record of kind 55 becomes one node instead of an Actor.
 * Actors of kinds 30 and 54 look nodes up by the ids in their data. A record with the id of a
 * known node replaces that node's position, so loading a level again does not add duplicates.
 */
final class Trigger {

	private static final Vector nodes = new Vector();

	/** Record slot 1. */
	int id;

	/** World position, record slots 2 and 3. */
	int x;

	int y;

	static void applyParams(short[] record) {
		Trigger node = byId(record[1]);
		if (node == null) {
			node = new Trigger();
			node.id = record[1];
			nodes.addElement(node);
		}
		node.x = record[2];
		node.y = record[3];
	}

	static Trigger byId(int id) {
		for (int i = 0; i < nodes.size(); i++) {
			Trigger node = (Trigger) nodes.elementAt(i);
			if (node.id == id) {
				return node;
			}
		}
		return null;
	}
}

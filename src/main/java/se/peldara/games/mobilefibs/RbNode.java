package se.peldara.games.mobilefibs;

/**
 * Node class for nodes in the red black tree implementation
 */
class RbNode {
    /**
     * Key identifying the node.
     */
	String key;
	/**
	 * The comparison uses only key; the fields below are payload that the tree never reads.
	 */
	boolean invitable;
	boolean ready;
	boolean away;
	String opponent;
	String rating;
	String experience;
	boolean changed;
	boolean invitedUs;
	
	RbNode parent;
	RbNode left;
	RbNode right;
	/**
	 * New nodes start black; fixAfterInsert colours them red on insert.
	 */
	boolean black = true;

    static int compareKeys(RbNode a, RbNode b) {
        // Ordinary String ordering; a null key fails here.
        return a.key.compareTo(b.key);
    }

}

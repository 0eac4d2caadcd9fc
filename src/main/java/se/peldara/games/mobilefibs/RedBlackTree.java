package se.peldara.games.mobilefibs;

/**
 * Implementation of a tree that uses red black rule for balancing
 */
public class RedBlackTree {

    /**
     * Create the tree, with empty root node
     */
    public RedBlackTree() {
    }

    /**
     * Change tree listing at insert
     */    
    private void recordInsert() {
        modCount ++;
        size++;
    }

    /**
     * Change tree listing at remove
     */    
    private void recordRemove() {
        modCount ++;
        size--;
    }

    /**
     * Find the node matching a given key
     * @param key the key to search for
     * @return the Node if found, otherwise null
     */
    RbNode findNode(RbNode key) {
        RbNode p = root;

        while (p != null) {
            // The argument serves only as a key holder; the node returned is the one stored in the
            // tree.
            int c = RbNode.compareKeys(key,p);

            if (c == 0)
                return p;
            else if (c < 0)
                p = p.left;
            else
                p = p.right;
        }

        return null;
    }

    /**
     * Insert a node into the tree
     * @param node the node to be inserted
     */
    public void insert(RbNode node) {
        RbNode t = root;

        // Links are cleared, so a node taken out of a tree can be inserted again.
        node.parent=null;
        node.left=null;
        node.right=null;

        if (t == null) {
        	recordInsert();
            root = node;
            return;
        }

        while (true) {
            int c = RbNode.compareKeys(node,t);
            // On a duplicate key nothing is linked and size is unchanged; the node passed in stays
            // outside the tree.
            if (c == 0) {
                // Note, one should not modify the key part of a Node!
                node=t;
                return;
            } else if (c < 0) {
                if (t.left!= null)
                    t = t.left;
                else {
                    recordInsert();
                    node.parent = t;
                    t.left = node;
                    fixAfterInsert(t.left);
                    return;
                }
            } else { /* c > 0 */
                if (t.right != null)
                    t = t.right;
                else {
                    recordInsert();
                    node.parent = t;
                    t.right = node;
                    fixAfterInsert(t.right);
                    return;
                }
            }
        }

    }

    /**
     * Removes a node from the tree
     * @param toRemove the node to remove
     * @return the node if it was found, otherwise null
     */
    public RbNode remove(RbNode toRemove) {
        RbNode p;
        p = findNode(toRemove);
        if (p == null)
            return null;

        deleteNode(p);

        return p;
    }

    /**
     * Iterator over the nodes in key order
     * @return iterator
     */
    NodeIterator iterator() {
        return new NodeIterator();
    }

    /**
     * Visits nodes in ascending key order by walking successor links, using no extra stack.
     */
    class NodeIterator {
        /**
         * The next node to be returned.
         */
        RbNode nextNode;

        /**
         * The node last returned by next.
         */
        private RbNode lastReturned = null;

        /**
         * Create iterator
         */
        NodeIterator() {
            nextNode = firstNode();
        }

        /**
         * @return true if there are more nodes to iterate over
         */
        boolean hasNext() {
            return nextNode != null;
        }

        /**
         * @return the next node
         */
        RbNode next() {
            lastReturned = nextNode;
            nextNode = successor(nextNode);
            return lastReturned;
        }
    }

    /**
     * Give first index from tree (in order)
     * @return first node
     */
    private RbNode firstNode() {
        RbNode p = root;
        if (p != null)
            while (p.left != null)
                p = p.left;
        return p;
    }

    /**
     * Give the next node in order
     * @param t the node to get successor for
     * @return the successor node
     */
    private RbNode successor(RbNode t) {
        if (t == null)
            return null;
        else if (t.right != null) {
            RbNode p = t.right;
            while (p.left != null)
                p = p.left;
            return p;
        } else {
            // With no right subtree, climb until arriving from a left child. That ancestor is
            // next, and null means t was last.
            RbNode p = t.parent;
            RbNode ch = t;
            while (p != null && ch == p.right) {
                ch = p;
                p = p.parent;
            }
            return p;
        }
    }

    // Node colours.
    static final boolean RED   = false;
    /**
     * These match RbNode.black, so a colour can be passed straight to setColor or read back from
     * isBlack.
     */
    static final boolean BLACK = true;

    /**
     * The node on top
     */
    private RbNode root = null;

    /**
     * Number of nodes in the tree
     */    
    private int size = 0;

    /**
     * Number of modifications made to the tree
     */
    private int modCount = 0;

    // Returns true if node p is colored black, false otherwise where
    // null nodes are considered to be black.
    private static boolean isBlack(RbNode p) {
        // Missing children count as black. The fixup code relies on this to test uncles and
        // nephews that may be null.
        return (p == null ? BLACK : p.black);
    }

    // Return the parent of node p.
    private static RbNode parentOf(RbNode p) {
        return (p == null ? null: p.parent);
    }

    // Change the color of node p.
    private static void setColor(RbNode p, boolean c) {
        if (p != null)
            p.black = c;
    }

    // Returns the left child of node p.
    private static RbNode leftOf(RbNode p) {
        return (p == null)? null: p.left;
    }

    // Returns the right child of node p.
    private static RbNode rightOf(RbNode p) {
        return (p == null)? null: p.right;
    }

    // Update the tree just like an AVL tree rotate left at p.
    private void rotateLeft(RbNode p) {
        RbNode pp = p.right;
        p.right = pp.left;

        if (pp.left != null)
            pp.left.parent = p;
        pp.parent = p.parent;

        if (p.parent == null)
            root = pp;
        else if (p.parent.left == p)
            p.parent.left = pp;
        else
            p.parent.right = pp;

        pp.left = p;
        p.parent = pp;
    }

    // Update the tree just like an AVL tree rotate right at p.
    private void rotateRight(RbNode p) {
        RbNode pp = p.left;
        p.left = pp.right;

        if (pp.right != null)
            pp.right.parent = p;
        pp.parent = p.parent;

        if (p.parent == null)
            root = pp;
        else if (p.parent.right == p)
            p.parent.right = pp;
        else
            p.parent.left = pp;

        pp.right = p;
        p.parent = pp;
    }

    // Restore this tree's balance property.
    // Used after an insertion that may have violated the red-black rules.
    // Note that constant time, or O(1), is the normal case that ends
    // immediately. Propagation up the tree always sets the root node,
    // if necessary, to black and returns at that point.
    private void fixAfterInsert(RbNode p) {
        // A newly inserted node is red, so black heights are unchanged and only a red parent can
        // break the rules.
        p.black = false;

        while (p != null && p != root && ! p.parent.black) {

            if (parentOf(p) == leftOf(parentOf(parentOf(p)))) {

                RbNode y = rightOf(parentOf(parentOf(p)));

                // Red uncle: recolouring pushes the problem two levels up, and the loop continues
                // from the grandparent.
                if (! isBlack(y)) {

                    setColor(parentOf(p), BLACK);
                    setColor(y, BLACK);
                    setColor(parentOf(parentOf(p)), RED);
                    p = parentOf(parentOf(p));

                } else { // y is black

                    // Turns an inner grandchild into an outer one, so a single rotation at the
                    // grandparent finishes the fix.
                    if (p == rightOf(parentOf(p))) {
                        p = parentOf(p);
                        rotateLeft(p); // AVL-like rotation
                    }

                    setColor(parentOf(p), BLACK);
                    setColor(parentOf(parentOf(p)), RED);

                    if (parentOf(parentOf(p)) != null)
                        rotateRight(parentOf(parentOf(p)));
                }

            } else {

                RbNode y = leftOf(parentOf(parentOf(p)));
                if (! isBlack(y)) {

                    setColor(parentOf(p), BLACK);
                    setColor(y, BLACK);
                    setColor(parentOf(parentOf(p)), RED);
                    p = parentOf(parentOf(p));

                } else { // y is black

                    if (p == leftOf(parentOf(p))) {
                        p = parentOf(p);
                        rotateRight(p); // AVL-like rotation
                    }

                    setColor(parentOf(p), BLACK);
                    setColor(parentOf(parentOf(p)), RED);

                    if (parentOf(parentOf(p)) != null)
                        rotateLeft(parentOf(parentOf(p)));
                }
            }
        }
        // Recolouring may have turned the root red, so the root is forced back to black.
        root.black = true;
    }

    // Delete node p, and then rebalance the tree.
    private void deleteNode(RbNode p) {
        recordRemove();

        // If strictly internal, p trades places with its successor, so it has one child at most.
        if (p.left != null && p.right != null) {
            RbNode s = successor (p);
            swapWithSuccessor(p, s);
        } // p has 2 children

        // Start fixup at replacement node, if it exists.
        RbNode replacement = (p.left != null ? p.left : p.right);

        // A node with one child is spliced out and the child takes its place.
        if (replacement != null) {
            // Link replacement to parent
            replacement.parent = p.parent;
            if (p.parent == null)
                root = replacement;
            else if (p == p.parent.left)
                p.parent.left  = replacement;
            else
                p.parent.right = replacement;

            // Null out links so they are OK to use by fixAfterDeletion.
            p.parent = p.left = p.right = null;

            // Fix replacement
            if (p.black)
                fixAfterDelete(replacement);
        } else if (p.parent == null) { // return if we are the only node.
            root = null;
        } else { //  No children. Use self as phantom replacement and unlink.
            // The fix runs while the leaf is still linked, so its parent and sibling can still be
            // reached.
            if (p.black)
                fixAfterDelete(p);

            if (p.parent != null) {
                if (p == p.parent.left)
                    p.parent.left = null;
                else if (p == p.parent.right)
                    p.parent.right = null;
                p.parent = null;
            }
        }
    }

    // Exchange the places and colours of node p and its successor s, which has no left child.
    private void swapWithSuccessor(RbNode p, RbNode s) {
        boolean black = p.black;
        p.black = s.black;
        s.black = black;
        RbNode sParent = s.parent;
        RbNode sRight = s.right;

        s.parent = p.parent;
        if (p.parent == null)
            root = s;
        else if (p.parent.left == p)
            p.parent.left = s;
        else
            p.parent.right = s;

        s.left = p.left;
        s.left.parent = s;
        if (sParent == p) {
            s.right = p;
            p.parent = s;
        } else {
            s.right = p.right;
            s.right.parent = s;
            sParent.left = p;
            p.parent = sParent;
        }
        p.left = null;
        p.right = sRight;
        if (sRight != null)
            sRight.parent = p;
    }

    // Balance the tree after deletion.
    private void fixAfterDelete(RbNode x) {
        // x carries an extra black. The loop ends when x is red, where recolouring absorbs the
        // extra black, or when it reaches the root.
        while (x != root && isBlack(x)) {
            if (x == leftOf(parentOf(x))) {
                RbNode sib = rightOf(parentOf(x));

                // A red sibling is rotated above the parent, so the new sibling is black.
                if (! isBlack(sib)) {
                    setColor(sib, BLACK);
                    setColor(parentOf(x), RED);
                    rotateLeft(parentOf(x));
                    sib = rightOf(parentOf(x));
                }

                // Both nephews black: the sibling turns red and the extra black moves up to the
                // parent.
                if (isBlack(leftOf(sib)) && isBlack(rightOf(sib))) {
                    setColor(sib, RED);
                    x = parentOf(x);
                } else {
                    if (isBlack(rightOf(sib))) {
                        setColor(leftOf(sib), BLACK);
                        setColor(sib, RED);
                        rotateRight(sib);
                        sib = rightOf(parentOf(x));
                    }
                    // The sibling takes the parent's colour, since BLACK is true and isBlack
                    // returns the colour as stored.
                    setColor(sib, isBlack(parentOf(x)));
                    setColor(parentOf(x), BLACK);
                    setColor(rightOf(sib), BLACK);
                    rotateLeft(parentOf(x));
                    // The final rotation restores every path count, so the loop ends.
                    x = root;
                }
            } else { // symmetric
                RbNode sib = leftOf(parentOf(x));

                if (! isBlack(sib)) {
                    setColor(sib, BLACK);
                    setColor(parentOf(x), RED);
                    rotateRight(parentOf(x));
                    sib = leftOf(parentOf(x));
                }

                if (isBlack(rightOf(sib)) && isBlack(leftOf(sib))) {
                    setColor(sib, RED);
                    x = parentOf(x);
                } else {
                    if (isBlack(leftOf(sib))) {
                        setColor(rightOf(sib), BLACK);
                        setColor(sib, RED);
                        rotateLeft(sib);
                        sib = leftOf(parentOf(x));
                    }
                    setColor(sib, isBlack(parentOf(x)));
                    setColor(parentOf(x), BLACK);
                    setColor(leftOf(sib), BLACK);
                    rotateRight(parentOf(x));
                    x = root;
                }
            }
        }
        setColor(x, BLACK);
    }
}

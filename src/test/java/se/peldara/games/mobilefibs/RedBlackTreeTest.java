/*
 * Checks RedBlackTree against a TreeMap model over 3000 random steps on 200 keys, using a fixed
 * seed. About one step in three removes a key, and the rest insert keys not yet present. Every
 * hundred steps the tree's iterator must list the keys in the model's sorted order. Lookups use
 * fresh nodes that carry only a key, and the final loop checks that each stored node comes back as
 * the same object.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

public class RedBlackTreeTest {
    private static RbNode node(String key) {
        RbNode node = new RbNode();
        node.key = key;
        return node;
    }

    @Test
    public void keysStayInOrderThroughInsertsAndRemoves() {
        RedBlackTree tree = new RedBlackTree();
        TreeMap<String, RbNode> expected = new TreeMap<>();
        Random random = new Random(7);
        for (int step = 0; step < 3000; step++) {
            String key = "p" + random.nextInt(200);
            // A removal of an absent key must return null, which is what TreeMap.remove gives in
            // that case.
            if (random.nextInt(3) == 0) {
                RbNode removed = tree.remove(node(key));
                assertSame(expected.remove(key), removed);
                assertNull(tree.findNode(node(key)));
            } else if (!expected.containsKey(key)) {
                RbNode added = node(key);
                tree.insert(added);
                expected.put(key, added);
            }
            if (step % 100 == 0) {
                StringBuilder order = new StringBuilder();
                RedBlackTree.NodeIterator it = tree.iterator();
                while (it.hasNext()) {
                    order.append(it.next().key).append(' ');
                }
                assertEquals(String.join(" ", expected.keySet()) + " ", order.toString());
            }
        }
        for (RbNode added : expected.values()) {
            assertSame(added, tree.findNode(node(added.key)));
        }
    }
}

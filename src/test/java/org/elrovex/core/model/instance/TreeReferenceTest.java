package org.elrovex.core.model.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.elrovex.core.model.FormIndex;
import org.junit.Test;

/** How references are placed in the instance, and how form positions are ordered. */
public class TreeReferenceTest {
    private static TreeReference abs(Object... stepsAndMults) {
        TreeReference ref = TreeReference.rootRef();
        for (int i = 0; i < stepsAndMults.length; i += 2) {
            ref.add((String) stepsAndMults[i], (Integer) stepsAndMults[i + 1]);
        }
        return ref;
    }

    @Test
    public void pathsTakeTheRepeatInstanceOfTheirContext() {
        TreeReference kname = abs("data", -1, "kid", -1, "kname", -1);
        TreeReference secondKid = abs("data", 0, "kid", 1);
        assertEquals("/data/kid[2]/kname", kname.contextualize(secondKid).toString());

        TreeReference sibling = new TreeReference();
        sibling.setRefLevel(1);
        sibling.add("age", -1);
        assertEquals("/data/kid[2]/age", sibling.anchor(abs("data", 0, "kid", 1, "kname", 0)).toString());

        TreeReference tooHigh = new TreeReference();
        tooHigh.setRefLevel(3);
        assertNull(tooHigh.anchor(abs("data", 0)));
        assertTrue(abs("data", 0, "kid", -1).isParentOf(abs("data", 0, "kid", 4, "kname", 0), true));
    }

    @Test
    public void formPositionsFollowTheForm() {
        FormIndex group = new FormIndex(null, 2, 0, abs("data", 0, "kid", 0));
        FormIndex inGroup = new FormIndex(new FormIndex(null, 0, -1, null), 2, 0, null);
        FormIndex nextInstance = new FormIndex(null, 2, 1, abs("data", 0, "kid", 1));
        assertTrue(FormIndex.createBeginningOfFormIndex().compareTo(group) < 0);
        assertTrue(group.compareTo(inGroup) < 0);
        assertTrue(inGroup.compareTo(nextInstance) < 0);
        assertTrue(nextInstance.compareTo(FormIndex.createEndOfFormIndex()) < 0);
    }
}

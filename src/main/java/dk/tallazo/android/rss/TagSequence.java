/*
 * A value type whose equality and hash come from the copied list, so sequences can serve as map
 * keys.
 */
package dk.tallazo.android.rss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path of tag names, from the root down. Two sequences with the same tags are equal. The tags
 * are copied, so a caller may reuse its array.
 */
public class TagSequence {

    private final List<String> tags;

    public TagSequence(List<String> tags) {
        this.tags = new ArrayList<String>(tags);
    }

    public TagSequence(String[] tags) {
        this(Arrays.asList(tags));
    }

    @Override
    public boolean equals(Object o) {
        // Order counts: [rss, channel] and [channel, rss] are not equal.
        return o instanceof TagSequence && tags.equals(((TagSequence) o).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}

// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/** A list of tags, all of one type (the type of the first element added). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** Type id of the elements (TAG_END while empty). */
    public byte getElementType() {
        return type;
    }

    /** Stand-in: lets a read of an empty list keep its declared element type. */
    void setElementType(byte type) {
        this.type = type;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(index, tag);
        type = tag.getId();
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // The element type is left as it was when the last element goes, unlike Minecraft, which
        // resets it to TAG_END once the list is empty.
        return list.remove(index);
    }

    private boolean accepts(Tag tag) {
        // An empty list takes a tag of any type here, even one whose type was set by
        // setElementType, while Minecraft rejects a type that differs from a type already set.
        return tag.getId() != TAG_END && (list.isEmpty() || tag.getId() == type);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= size()) return "";
        Tag tag = get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < size() && get(index) instanceof FloatTag t ? t.getAsFloat() : 0f;
    }

    public double getDouble(int index) {
        return index >= 0 && index < size() && get(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        copy.type = type;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Tag tag : list) joiner.add(tag.toString());
        return joiner.toString();
    }
}

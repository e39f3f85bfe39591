package collect.base;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Subclasses supply count and removeAt. size is final and always equals count(), remove(int) is
 * final and calls removeAt, which removes the element, and get still needs an implementation.
 */
public abstract class FixedList<E> extends AbstractList<E> implements List<E>, KMappedMarker {
    public abstract int count();

    public abstract E removeAt(int i);

    protected FixedList() {
    }

    @Override
    public final int size() {
        return count();
    }

    @Override
    public final E remove(int index) {
        return removeAt(index);
    }
}

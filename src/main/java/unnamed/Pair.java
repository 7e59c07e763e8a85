package unnamed;

import java.io.Serializable;

public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    public final A getLeft() {
        return this.first;
    }

    public final B getRight() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair otherPair = (Pair) other;
        if (!EqualityUtils.areEqual(this.first, otherPair.first)) {
            return false;
        }
        if (EqualityUtils.areEqual(this.second, otherPair.second)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int i;
        int i2 = 0;
        if (this.first == null) {
            i = 0;
        } else {
            i = this.first.hashCode();
        }
        int i3 = i * 31;
        if (this.second != null) {
            i2 = this.second.hashCode();
        }
        return i3 + i2;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}

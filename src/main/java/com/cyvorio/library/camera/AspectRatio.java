/*
 * Immutable width-to-height ratio kept in lowest terms and interned: of divides both numbers by
 * their greatest common divisor and returns the cached instance for that pair, so 1920:1080 and
 * 16:9 give the same object. Parcel round trips write ratioX then ratioY and rebuild through of,
 * so they reuse the cache too. Ordering compares the ratios' float values.
 */
package com.cyvorio.library.camera;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

/**
 * 长宽比
 */
public class AspectRatio implements Parcelable, Comparable {

    /**
     * {@code AspectRatio}的缓存。
     * 第一个键是{@link AspectRatio#ratioX}, 第二个键是{@link AspectRatio#ratioY}。
     * 缓存已经初始化为2的4次方。
     */
    static final SparseArray<SparseArray<AspectRatio>> cache = new SparseArray<>(16);

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel parcel) {
            return readAspectRatio(parcel);
        }

        @Override
        public AspectRatio[] newArray(int i) {
            return createArray(i);
        }

        public AspectRatio readAspectRatio(Parcel parcel) {
            // Java evaluates arguments left to right, so the first int read becomes ratioX,
            // matching the order in writeToParcel.
            return AspectRatio.of(parcel.readInt(), parcel.readInt());
        }

        public AspectRatio[] createArray(int i) {
            return new AspectRatio[i];
        }
    };
    /**
     * X轴长度
     */
    private final int ratioX;

    /**
     * y轴长度
     */
    private final int ratioY;

    @Override
    public int compareTo(@NonNull Object o) {
        // An argument that is not an AspectRatio throws ClassCastException.
        return compareRatio((AspectRatio) o);
    }

    private AspectRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    /**
     * @param o 特定的{@code AspectRatio}
     * @return 2个对象相等的时候返回true
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) o;
            return ratioX == ratio.ratioX && ratioY == ratio.ratioY;
        }
        return false;
    }

    @Override
    public String toString() {
        return ratioX + ":" + ratioY;
    }

    /**
     * @return 返回{@link #ratioX ratioX:ratioY}的浮点数表示。
     */
    public float toFloat() {
        // For 16:9 this is about 1.778; a ratio reduced to 1:0 gives positive infinity.
        return (float) ratioX / ratioY;
    }

    @Override
    public int hashCode() {
        // Shifts bind tighter than ^, so this is (ratioX << 16) ^ (ratioX >>> 16) ^ ratioY; for
        // 16:9 it gives 1048576 ^ 0 ^ 9 = 1048585.
        return ratioX << (Integer.SIZE / 2) ^ ratioX >>> (Integer.SIZE / 2) ^ ratioY;
    }

    /**
     * 比较两个长宽比
     *
     * @param another 需要比较的长宽比
     * @return 返回1:如果 当前长宽比 > 需要比较的值
     * 返回-1:如果 当前长宽比 < 需要比较的值
     * 返回0:如果 当前长、宽比 = 需要比较的值
     */
    public int compareRatio(@NonNull AspectRatio another) {
        if (equals(another)) {
            return 0;
        } else if (toFloat() - another.toFloat() > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * 创建
     *
     * @param ratioX x
     * @param ratioY y
     * @return 返回一个x、y的长宽比
     */
    public static AspectRatio of(int ratioX, int ratioY) {
        int gcd = gcd(ratioX, ratioY);
        // Example: of(1920, 1080) finds gcd 120 and caches 16:9. If both inputs are 0, gcd returns
        // 0 and this division throws ArithmeticException.
        ratioX /= gcd;
        ratioY /= gcd;
        SparseArray<AspectRatio> arrayX = cache.get(ratioX);
        AspectRatio ratio;
        if (arrayX == null) {
            ratio = new AspectRatio(ratioX, ratioY);
            arrayX = new SparseArray<>();
            arrayX.put(ratioY, ratio);
            cache.put(ratioX, arrayX);
        } else {
            ratio = arrayX.get(ratioY);
            if (ratio == null) {
                ratio = new AspectRatio(ratioX, ratioY);
                arrayX.put(ratioY, ratio);
            }
        }
        return ratio;
    }

    /**
     * 获得最大公约数
     *
     * @param a a
     * @param b b
     * @return 返回最大公约数
     */
    private static int gcd(int a, int b) {
        // Euclid's algorithm: for (1920, 1080) the remainders run 840, 240, 120, 0, leaving 120.
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ratioX);
        parcel.writeInt(ratioY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> {
        int value = v;
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }, buf -> {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // The game throws a plain RuntimeException when a VarInt runs past five bytes; this
            // stub's IllegalArgumentException is a subclass, so callers catching RuntimeException
            // see no difference.
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    });

    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("String too long: " + s.length());
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        VAR_INT.encode(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> {
        int length = VAR_INT.decode(buf);
        // Where the game throws netty's DecoderException and EncoderException for oversized
        // strings, byte arrays and lists, this stub throws IllegalArgumentException. It also skips
        // the game's readable-bytes check, so a short buffer fails inside readBytes.
        if (length < 0 || length > MAX_STRING_LENGTH * 3) throw new IllegalArgumentException("String too long: " + length);
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("String too long: " + s.length());
        return s;
    });

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxSize) throw new IllegalArgumentException("Byte array too long: " + bytes.length + " > " + maxSize);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = VAR_INT.decode(buf);
            if (length < 0 || length > maxSize) throw new IllegalArgumentException("Byte array too long: " + length + " > " + maxSize);
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, v) -> {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(value -> codec.encode(buf, value));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> VAR_INT.encode(buf, toId.applyAsInt(v)), buf -> byId.apply(VAR_INT.decode(buf)));
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too long: " + list.size() + " > " + maxSize);
            VAR_INT.encode(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0 || size > maxSize) throw new IllegalArgumentException("List too long: " + size + " > " + maxSize);
            List<V> list = new ArrayList<>(Math.min(size, 1024));
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }
}

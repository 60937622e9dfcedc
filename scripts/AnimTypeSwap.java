import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Gives the app's animations resource type 0x01, where the code names them by number (0x7f010030
 * and so on). Debian's aapt (v1) always links attr as type 0x01, so public.xml pins the animations
 * under another type and this swaps the two types after linking: in resources.arsc, in every
 * compiled XML file of the linked package and in the generated R.java files.
 * Usage: java scripts/AnimTypeSwap.java target/resources.ap_ target/generated-sources/r
 */
public class AnimTypeSwap {
    static final int PACKAGE = 0x7f;
    static int attr, anim;

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        Path swapped = Paths.get(args[0] + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swapped))) {
            byte[] arsc = read(zip, zip.getEntry("resources.arsc"));
            findTypes(buffer(arsc));
            swapTable(buffer(arsc));
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = entry.getName().equals("resources.arsc") ? arsc : read(zip, entry);
                if (data != arsc && data.length > 8 && buffer(data).getShort(0) == 0x0003) swapXml(buffer(data));
                write(out, entry, data);
            }
        }
        Files.move(swapped, apk, StandardCopyOption.REPLACE_EXISTING);
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get(args[1]))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        Pattern id = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
        for (Path source : sources) {
            Matcher m = id.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
            StringBuffer text = new StringBuffer();
            while (m.find()) {
                int type = swapType(Integer.parseInt(m.group(1), 16));
                m.appendReplacement(text, String.format("0x7f%02x%s", type, m.group(2)));
            }
            m.appendTail(text);
            Files.write(source, text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    static void write(ZipOutputStream out, ZipEntry from, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(from.getName());
        entry.setMethod(from.getMethod());
        if (from.getMethod() == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    static ByteBuffer buffer(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int swapType(int type) {
        return type == attr ? anim : type == anim ? attr : type;
    }

    /** A resource id of the app with its type swapped. */
    static void swapRef(ByteBuffer b, int pos) {
        int id = b.getInt(pos);
        if (id >>> 24 == PACKAGE) b.putInt(pos, (id & 0xff00ffff) | swapType((id >> 16) & 0xff) << 16);
    }

    /** A Res_value: references and attribute references carry ids. */
    static void swapValue(ByteBuffer b, int pos) {
        int dataType = b.get(pos + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) swapRef(b, pos + 4);
    }

    static int packageChunk(ByteBuffer b) {
        for (int off = b.getShort(2); off < b.limit(); off += b.getInt(off + 4)) {
            if (b.getShort(off) == 0x0200 && b.getInt(off + 8) == PACKAGE) return off;
        }
        throw new IllegalStateException("no package 0x7f in resources.arsc");
    }

    /** Reads the type ids of attr and anim from the package's type names, and swaps the names. */
    static void findTypes(ByteBuffer b) {
        int pool = packageChunk(b) + b.getInt(packageChunk(b) + 268);
        int count = b.getInt(pool + 8);
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int strings = pool + b.getInt(pool + 20);
        int attrAt = -1, animAt = -1;
        for (int i = 0; i < count; i++) {
            int at = strings + b.getInt(pool + b.getShort(pool + 2) + 4 * i);
            int length = utf8 ? b.get(at + 1) : 2 * b.getShort(at);
            byte[] name = new byte[length];
            b.get(at + 2, name);
            String text = new String(name, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
            if (text.equals("attr")) { attr = i + 1; attrAt = at + 2; }
            if (text.equals("anim")) { anim = i + 1; animAt = at + 2; }
        }
        if (attr != 1 || animAt < 0) throw new IllegalStateException("attr is not type 0x01 or there is no anim");
        int length = utf8 ? 4 : 8;
        byte[] attrName = new byte[length], animName = new byte[length];
        b.get(attrAt, attrName).get(animAt, animName).put(attrAt, animName).put(animAt, attrName);
    }

    static void swapTable(ByteBuffer b) {
        int pkg = packageChunk(b);
        for (int off = pkg + b.getShort(pkg + 2); off < pkg + b.getInt(pkg + 4); off += b.getInt(off + 4)) {
            int chunk = b.getShort(off);
            if (chunk != 0x0201 && chunk != 0x0202) continue;
            b.put(off + 8, (byte) swapType(b.get(off + 8) & 0xff));
            if (chunk == 0x0202) continue;
            int entries = off + b.getInt(off + 16);
            for (int i = 0; i < b.getInt(off + 12); i++) {
                int offset = b.getInt(off + b.getShort(off + 2) + 4 * i);
                if (offset == -1) continue;
                int e = entries + offset;
                int size = b.getShort(e);
                if ((b.getShort(e + 2) & 0x0001) == 0) {
                    swapValue(b, e + size);
                    continue;
                }
                swapRef(b, e + 8);
                for (int m = 0; m < b.getInt(e + 12); m++) {
                    swapRef(b, e + size + 12 * m);
                    swapValue(b, e + size + 12 * m + 4);
                }
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        for (int off = b.getShort(2); off < b.limit(); off += b.getInt(off + 4)) {
            int chunk = b.getShort(off), body = off + b.getShort(off + 2);
            if (chunk == 0x0180) {
                for (int at = body; at < off + b.getInt(off + 4); at += 4) swapRef(b, at);
            } else if (chunk == 0x0102) {
                int start = body + b.getShort(body + 8), size = b.getShort(body + 10);
                for (int i = 0; i < b.getShort(body + 12); i++) swapValue(b, start + size * i + 12);
            } else if (chunk == 0x0104) {
                swapValue(b, body + 4);
            }
        }
    }
}

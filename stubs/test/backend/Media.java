// Part of the local backend stand-in (see LocalBackend): images and sounds drawn by the server, so the
// sample data needs no binary files. A name may carry its size, "-WxH" (e.g. photo-640x360.jpg); the
// colour follows from the name, so each picture is stable and tells apart from the others.
package backend;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Media {
    private static final Pattern SIZE = Pattern.compile(".*-(\\d{1,4})x(\\d{1,4})\\.\\w+$");
    private static final int MAX = 2048;

    private Media() {
    }

    static boolean handles(String path) {
        String p = path.toLowerCase(Locale.US);
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif") || p.endsWith(".wav");
    }

    static LocalBackend.Reply serve(LocalBackend.Call call) throws IOException {
        String p = call.path.toLowerCase(Locale.US);
        // Every .wav path gets the same two seconds of 8 kHz, 8-bit mono silence, whatever the
        // name. A real media host returns the stored recording instead.
        if (p.endsWith(".wav")) return new LocalBackend.Reply(200, "audio/wav", silence(2)).note("drawn sound");
        int w = 320, h = 180;
        Matcher m = SIZE.matcher(p);
        if (m.matches()) {
            w = Integer.parseInt(m.group(1));
            h = Integer.parseInt(m.group(2));
        }
        if (w < 1 || h < 1 || w > MAX || h > MAX) return LocalBackend.Reply.status(400, "image size out of range");
        Color color = colorOf(call.path);
        String type = p.endsWith(".png") ? "png" : p.endsWith(".gif") ? "gif" : "jpeg";
        // The picture comes from the path alone: a single colour taken from the path's hash, with
        // a lighter diagonal band. Unlike a real host, no stored image is read.
        return new LocalBackend.Reply(200, "image/" + type, image(type, w, h, color, 255)).note("drawn " + w + "x" + h + " " + type);
    }

    static Color colorOf(String name) {
        int hash = name.hashCode();
        return Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f, 0.8f);
    }

    /** A picture of one colour with a lighter diagonal band; alpha below 255 makes a see-through PNG. */
    static byte[] image(String type, int w, int h, Color color, int alpha) throws IOException {
        boolean transparent = alpha < 255 && "png".equals(type);
        BufferedImage img = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        draw(img, color, transparent ? alpha : 255, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, type, out)) throw new IOException("no image writer for " + type);
        return out.toByteArray();
    }

    private static void draw(BufferedImage img, Color color, int alpha, int frame) {
        int w = img.getWidth(), h = img.getHeight();
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.fillRect(0, 0, w, h);
        Color light = color.brighter();
        g.setColor(new Color(light.getRed(), light.getGreen(), light.getBlue(), alpha));
        int band = Math.max(1, Math.min(w, h) / 6), shift = frame * band;
        g.fillPolygon(new int[]{shift, shift + band, shift + band + h, shift + h}, new int[]{0, 0, h, h}, 4);
        g.dispose();
    }

    /** An animated GIF, looping, of the given number of frames (the band moves along). */
    static byte[] animatedGif(int w, int h, Color color, int frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB), param);
        String format = meta.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", "50");
        control.setAttribute("transparentColorIndex", "0");
        root.appendChild(control);
        IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
        loop.setAttribute("applicationID", "NETSCAPE");
        loop.setAttribute("authenticationCode", "2.0");
        loop.setUserObject(new byte[]{1, 0, 0});
        apps.appendChild(loop);
        root.appendChild(apps);
        meta.setFromTree(format, root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                draw(img, color, 255, i);
                writer.writeToSequence(new IIOImage(img, null, meta), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** Seconds of silence as a WAV file (8 kHz, 8 bit, mono). */
    static byte[] silence(int seconds) {
        int rate = 8000, n = rate * seconds;
        byte[] wav = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 44; i < wav.length; i++) wav[i] = (byte) 0x80;
        return wav;
    }
}

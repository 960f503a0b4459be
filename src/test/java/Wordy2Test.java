import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Wordy2 once in MicroEmulator, headless, and drives it as the phone does: keys and commands
 * go in through the emulator's display, and each test reads the strings that its last paint drew. The
 * tests run in name order, since job9Exit ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Wordy2Test {
    private static final String FOOTER="*:Prev, 0:Random, #:Next";
    private static DisplayAccess display;
    private static String[] words;
    private static List<String> texts=new ArrayList<>();
    private static List<Integer> rows=new ArrayList<>();
    private static int underline;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms","memory","--appclassloader","system","Wordy2"});
        MIDletAccess access=MIDletBridge.getMIDletAccess();
        DisplayAccess real=access.getDisplayAccess();
        // The emulator paints through this proxy, which records what each paint draws.
        display=(DisplayAccess)Proxy.newProxyInstance(Wordy2Test.class.getClassLoader(),new Class<?>[] {DisplayAccess.class},
                (proxy,method,args) -> method.getName().equals("paint") ? record(real,(J2SEDisplayGraphics)args[0]) : method.invoke(real,args));
        access.setDisplayAccess(display);
        words=new String(dict("words")).split("\n");
    }

    private static Object record(DisplayAccess real, J2SEDisplayGraphics g) {
        texts.clear();
        rows.clear();
        real.paint(new J2SEDisplayGraphics(g.getGraphics(),g.getImage()) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
                rows.add(y);
                super.drawString(s,x,y,anchor);
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
                underline=y1;
                super.drawLine(x1,y1,x2,y2);
            }
        });
        return null;
    }

    private static byte[] dict(String name) throws IOException {
        return Wordy2Test.class.getResourceAsStream("/dict/"+name).readAllBytes();
    }

    /** Word i, its meaning and its example as the dict files hold them, spaces folded. */
    private static String entry(int i) throws IOException {
        String[] f=new String(dict("indx"),i*21,20).split(":");
        return fold(words[i]+" : "+new String(dict("mns"+Integer.parseInt(f[0])),Integer.parseInt(f[1]),Integer.parseInt(f[2]))
                +" "+new String(dict("ex"+Integer.parseInt(f[0])),Integer.parseInt(f[3]),Integer.parseInt(f[4])));
    }

    private static String fold(String s) {
        return s.replaceAll("\\s+"," ").trim();
    }

    /** Waits until the emulator has handled every key and command sent so far, and painted. */
    private static void settle() {
        CountDownLatch done=new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        display.serviceRepaints();
    }

    private static List<String> press(int... keys) {
        for (int key : keys) {
            display.keyPressed(key);
        }
        settle();
        return new ArrayList<>(texts);
    }

    /** The entry on screen without the footer, spaces folded. */
    private static String shown() {
        return fold(String.join(" ",texts.subList(0,texts.indexOf(FOOTER))));
    }

    /** The selected row: 0 for the query, k for match k. */
    private static int selected() {
        return (underline-6-2*Font.getDefaultFont().getHeight())/20;
    }

    private static int matchRows() {
        return (display.getCurrent().getHeight()-32)/20-1;
    }

    /** Types text with multi-tap, waiting out the 1000 ms before a new letter on the same key. */
    private static List<String> type(String text) throws InterruptedException {
        String keys="22233344455566677778889999";
        char last=0;
        for (char c : text.toCharArray()) {
            char key=keys.charAt(c-'a');
            if (key==last)
                Thread.sleep(1100);
            for (int i=keys.indexOf(key); i<=c-'a'; i++) {
                press(key);
            }
            last=key;
        }
        return press();
    }

    /** Back to the list with the query row selected and an empty query. */
    private static void reset() {
        display.repaint();
        settle();
        if (!texts.contains("Enter Query:"))
            press(Canvas.KEY_NUM1);
        while (selected()!=0) {
            press(-2);
        }
        while (!texts.get(1).isEmpty()) {
            press(-8);
        }
    }

    private static void command(String label) {
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c=((CommandUI)ui).getCommand();
            if (c.getLabel().equals(label))
                display.commandAction(c,display.getCurrent());
        }
    }

    /** Opens Help and goes Back, which redraws the screen. */
    private static void helpAndBack() {
        command("Help");
        settle();
        command("Back");
        settle();
    }

    private static List<String> matches(String query) {
        List<String> matches=new ArrayList<>();
        for (String w : words) {
            if (w.startsWith(query))
                matches.add(w);
        }
        return matches;
    }

    @Test
    public void job1Start() {
        List<String> t=press();
        assertTrue(display.getCurrent() instanceof SearchCanvas);
        // The first paint may show "Loading..." before the list: an empty query, no matches.
        assertEquals(Arrays.asList("Enter Query:",""),t.subList(t.size()-2,t.size()));
    }

    @Test
    public void job2MultiTapCyclesAndWraps() throws Exception {
        reset();
        assertEquals("a",press('2','2','2','2').get(1));
        Thread.sleep(1100);
        assertEquals("aa",press('2').get(1));
        assertEquals("aaz",press('9','9','9','9').get(1));
        assertEquals("aaw",press('9').get(1));
    }

    @Test
    public void job2QueryListsMatches() throws Exception {
        reset();
        List<String> t=type("di");
        List<String> expected=new ArrayList<>(Arrays.asList("Enter Query:","di"));
        expected.addAll(matches("di").subList(0,matchRows()));
        expected.add("more...");
        assertEquals(expected,t);
    }

    @Test
    public void job3Clear() throws Exception {
        reset();
        type("di");
        assertEquals("d",press(-8).get(1));
        assertEquals("",press(-8,-8).get(1));
        assertEquals(2,texts.size());
    }

    @Test
    public void job4ChooseAndOpen() throws Exception {
        reset();
        type("di");
        press(-2);
        assertEquals(1,selected());
        press(-4);
        assertEquals(2,selected());
        press(-1,-3);
        assertEquals(0,selected());
        assertTrue(press(-5).contains("Enter Query:"));
        press(-3);
        assertEquals(matchRows(),selected());
        press(-2,-2,-2);
        press(-5);
        int i=Arrays.asList(words).indexOf(matches("di").get(1));
        assertEquals(entry(i),shown());
        assertTrue(press(Canvas.KEY_NUM1).contains("Enter Query:"));
        press(Canvas.KEY_NUM1);
        assertEquals(entry(i),shown());
    }

    @Test
    public void job5RandomWord() throws Exception {
        reset();
        for (int mode=0; mode<2; mode++) {
            press(Canvas.KEY_NUM0);
            int i=Arrays.binarySearch(words,texts.get(0).split(" ")[0]);
            assertTrue(i>=0);
            assertTrue(entry(i).startsWith(shown()));
            // A redraw keeps the random word, from the query row (mode 0) as from a word.
            String word=shown();
            helpAndBack();
            assertEquals(word,shown());
        }
    }

    @Test
    public void job6NextAndPrevious() throws Exception {
        reset();
        type(words[3757]);
        press(-2,-5);
        assertTrue(shown().startsWith(words[3757]+" : "));
        press(Canvas.KEY_POUND);
        assertTrue(shown().startsWith(words[0]+" : "));
        press(Canvas.KEY_STAR);
        assertTrue(shown().startsWith(words[3757]+" : "));
        press(Canvas.KEY_STAR);
        assertTrue(shown().startsWith(words[3756]+" : "));
        // A redraw keeps the word reached, not the match first opened.
        helpAndBack();
        assertTrue(shown().startsWith(words[3756]+" : "));
        press(Canvas.KEY_POUND);
        assertTrue(shown().startsWith(words[3757]+" : "));
    }

    @Test
    public void job7Paging() throws Exception {
        int longest=0;
        for (int i=0; i<words.length; i++) {
            if (entry(i).length()>entry(longest).length())
                longest=i;
        }
        reset();
        type(words[longest]);
        press(-2,-5);
        String first=shown();
        assertTrue(entry(longest).startsWith(first) && !entry(longest).equals(first));
        // The page's last row stays clear of the footer below it.
        assertTrue(rows.get(texts.size()-2)+Font.getDefaultFont().getHeight()<rows.get(texts.size()-1));
        press(-2);
        assertEquals(entry(longest),fold(first+" "+shown()));
        press(-1);
        assertEquals(first,shown());
    }

    @Test
    public void job8HelpAndAbout() {
        reset();
        for (String[] form : new String[][] {{"Help","Key Mapping"},{"About","Wordy 2.0"}}) {
            command(form[0]);
            settle();
            assertEquals(form[1],((Form)display.getCurrent()).getTitle());
            command("Back");
            settle();
            assertTrue(display.getCurrent() instanceof SearchCanvas);
        }
    }

    @Test
    public void job9Exit() {
        command("Exit");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Wordy2);
    }

    @Test
    public void readLineRefillsAcrossTheBufferAndStopsAtTheEnd() {
        // The first newline is the buffer's last byte; the third line straddles the next refill.
        String a="a".repeat(4999), b="b".repeat(4990), c="c".repeat(20);
        WordReader reader=new WordReader(new ByteArrayInputStream((a+"\n"+b+"\n"+c+"\n").getBytes()));
        assertEquals(a,reader.readLine());
        assertEquals(b,reader.readLine());
        assertEquals(c,reader.readLine());
        // Each part comes in its own short read, and the last line has no newline.
        reader=new WordReader(new SequenceInputStream(new ByteArrayInputStream("ab\nc".getBytes()),
                new ByteArrayInputStream("d\ne".getBytes())));
        for (String line : new String[] {"ab","cd","e",""}) {
            assertEquals(line,reader.readLine());
        }
    }
}

/*
 * Implements a keypad dictionary screen. On its first paint it loads the word list into memory and
 * sizes the match list to the screen. While editing, multi-tap key presses build a query, and the
 * words starting with it are listed for selection. A chosen, random or stepped-to word is looked
 * up through a fixed-size index record that points into meaning and example resources, and the
 * text is drawn wrapped and split into pages. Key and command handlers only change shared flags
 * and indexes and call repaint(), and paint() does all loading, lookup and drawing from those
 * flags.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

final class SearchCanvas extends Canvas implements CommandListener {

    /**
     * Only Exit, Help and About go on the canvas; Back is added to the Help and About forms to
     * return here.
     */
    private Command exitCommand,aboutCommand,helpCommand,backCommand=null;
    private String query="";
    /**
     * lastKey and lastKeyTime drive multi-tap: the same digit pressed again within 1000 ms changes
     * the last letter instead of adding one.
     */
    private int lastKey=-1;
    private Wordy2 midlet;
    
    private Date lastKeyDate;
    private long lastKeyTime;

    /**
     * 0 means the query line; a value k from 1 to matchCount selects the word at
     * matchIndexes[k-1].
     */
    private int selectedIndex=0;
    private boolean editing,loaded;

    /**
     * Slot i is the word whose index record is number i in the index resource, so showWord(i)
     * pairs the two.
     */
    private String[] words=new String[3758];
    /**
     * Set by the last edit-mode paint; the navigation keys use it as the upper bound for
     * selectedIndex.
     */
    private int matchCount=0;
    private boolean firstPaint=true;
    /**
     * Allocated on the first paint with linesPerPage slots, so drawMatches can only run after that
     * step.
     */
    private int[] matchIndexes=null;
    /**
     * Index of the word last shown; # and * step from it.
     */
    private int currentIndex=0;
    /**
     * Set by the 0 key and cleared by the next paint once it has drawn a random word.
     */
    private boolean randomPending;
    private boolean indexPending;
    private int linesPerPage; //rows of matches that fit on screen
    //pagination variables
    private String[] pages=new String[10];
    /**
     * pageCount counts the stored pages, paged enables paging with the navigation keys, and
     * pageChanged tells paint to redraw pages[pageIndex] without a new lookup.
     */
    private int pageCount=1;
    private boolean paged=false;
    private int pageIndex=0;
    private boolean pageChanged=false;

    /**
     * Word loading is deferred to the first paint so the "Loading..." text can be drawn first.
     */
    public SearchCanvas(Wordy2 midlet) {
        firstPaint=true;
        indexPending=false;
        loaded=false;
        editing=true;
        randomPending=false;
        lastKeyDate=new Date();
        lastKeyTime=lastKeyDate.getTime();

        this.midlet=midlet;
        exitCommand=new Command("Exit",Command.EXIT,1);
        helpCommand=new Command("Help",Command.SCREEN,1);
        aboutCommand=new Command("About",Command.SCREEN,1);
        backCommand=new Command("Back",Command.SCREEN,1);
        addCommand(exitCommand);
        addCommand(helpCommand);
        addCommand(aboutCommand);
        // Commands from the canvas and from both forms all go to commandAction.
        setCommandListener(this);
    }

    /**
     * Every slot is blanked first so that a failed read leaves "" rather than null, which
     * drawMatches needs for startsWith. One line is read per slot, in order; extra lines are
     * ignored, and past the end of the stream readLine returns "".
     */
    private void loadWords() {
        for (int i=0; i<words.length; i++) {
            words[i]="";
        }
        InputStream in=getClass().getResourceAsStream("dict/words");
        WordReader reader=new WordReader(in);
        for (int i=0; i<words.length; i++) {
            try {
                words[i]=reader.readLine();
            } catch (Exception e) {
                System.out.println("Main:"+e);
            }
        }
        // WordReader.close only drops its references; the stream itself is closed by in.close(),
        // and errors from either are ignored.
        try {
            reader.close();
            in.close();
        } catch (Exception e) {
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(255,255,255);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,0,0);
        if (firstPaint) {
            // For example, a height of 320 gives (320-32)/20 = 14 rows, so matchIndexes gets 14
            // slots and drawMatches lists up to 13 words.
            linesPerPage=(getHeight()-32)/20;
            firstPaint=false;
            matchIndexes=new int[linesPerPage];
        }
        // The message is drawn, the words load inside paint, and then the message is erased by
        // drawing it again in white.
        if (!loaded) {
            g.drawString("Loading...",getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
            loadWords();
            g.setColor(255,255,255);
            g.drawString("Loading...",getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
            g.setColor(0,0,0);
            loaded=true;
        }
        if (editing) {
            g.drawRect(3,3,getWidth()-5,7+2*g.getFont().getHeight());
            g.drawString("Enter Query:",5,5,Graphics.TOP|Graphics.LEFT);
            // The underline sits one pixel below row selectedIndex: for k = 0 it is at 6+2h under
            // the query drawn at 5+h (h is the font height), and for row k it is at 26+20(k-1)+2h,
            // matching the 20-pixel rows drawMatches starts at 25+h.
            int h=selectedIndex*20;
            g.setColor(0,0,255);
            g.drawLine(4,6+h+2*g.getFont().getHeight(),getWidth()-3,6+h+2*g.getFont().getHeight());
            g.setColor(0,0,0);
            // Paging state left from a word view is cleared, so the navigation keys move the
            // selection rather than pages.
            pageCount=1;
            paged=false;
            pageIndex=0;
            
            drawWrapped(query,g,5+g.getFont().getHeight(),5);
            drawMatches(g,query,25+g.getFont().getHeight(),5);
        } else {
            // A page change redraws text already built, so no resources are opened and
            // currentIndex stays as it was.
            if (pageChanged) {
                drawWrapped(pages[pageIndex],g,5,5);
                pageChanged=false;
            } else {
                if (randomPending) {
                    // A new generator is seeded from the clock on each request, and the index
                    // falls in 0..words.length-1. A failed lookup is swallowed, which leaves only
                    // the footer on screen.
                    Random r=new Random((new Date()).getTime());
                    try {
                        showWord(g,r.nextInt(words.length));
                    } catch (Exception w) {}
                    randomPending=false;
                    // A later redraw, such as after Help, shows this word again.
                    indexPending=true;
                } else if (indexPending) {
                    try {
                        showWord(g,currentIndex);
                    } catch (Exception w) {}
                } else if (selectedIndex>0) {
                    try {
                        showWord(g,matchIndexes[selectedIndex-1]);
                    } catch (Exception w) {}
                }
            }
            // drawWrapped stops two rows plus 5 pixels above the bottom, so this footer stays
            // clear.
            g.drawString("*:Prev, 0:Random, #:Next",5,getHeight()-g.getFont().getHeight()-5,Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Index records are 21 bytes apart, and the first 20 bytes of record i are read; for i = 2
     * that skips 42 bytes. The record holds colon-separated numbers: resource number, meaning
     * offset and length, and example offset and length. Any failure propagates to paint.
     */
    private void showWord(Graphics g, int i) throws Exception {
        DataInputStream indexIn=new DataInputStream(getClass().getResourceAsStream("dict/indx"));
        indexIn.skipBytes(i*21);
        byte[] b=new byte[20];
        indexIn.readFully(b,0,b.length);
        indexIn.close();

        String[] fields=split(new String(b),":");
        int file=Integer.parseInt(fields[0]);
        int meaningOffset=Integer.parseInt(fields[1]);
        int meaningLength=Integer.parseInt(fields[2]);
        int exampleOffset=Integer.parseInt(fields[3]);
        int exampleLength=Integer.parseInt(fields[4]);

        // The resource number picks which meaning and example pair holds this word's text.
        DataInputStream meaningIn=new DataInputStream(getClass().getResourceAsStream("dict/mns"+file));
        DataInputStream exampleIn=new DataInputStream(getClass().getResourceAsStream("dict/ex"+file));
        b=new byte[meaningLength];
        meaningIn.skipBytes(meaningOffset);
        meaningIn.readFully(b,0,meaningLength);
        String s;
        // Each space-separated "\n" becomes a token that drawWrapped treats as a line break, so "
        // \n \n " ends the meaning line and leaves one blank line before the example.
        s=words[i]+" : ";

        s+=new String(b);

        s+=" \n \n ";

        b=new byte[exampleLength];
        exampleIn.skipBytes(exampleOffset);
        exampleIn.readFully(b,0,exampleLength);
        s+=new String(b);

        // Paging restarts so the new text begins on page 0.
        pageCount=1;
        paged=false;
        pageIndex=0;
        drawWrapped(s,g,5,5);
        meaningIn.close();
        exampleIn.close();
        // Set only after the text is drawn, so a failed lookup keeps the previous index.
        currentIndex=i;
    }

    /**
     * Lists the words that start with query, in dictionary order, and records their indexes for
     * selection. At most linesPerPage-1 matches are listed, and a last row reads "more..." when
     * more words match; for 14 rows that is 13 matches. An empty query lists nothing and leaves
     * matchCount at 0.
     */
    private void drawMatches(Graphics g, String query, int offset, int gap) {
        matchCount=0;
        if (query.equals(""))
            return;
        int i=0;
        int y;
        // The whole list is scanned from the start on every edit-mode paint.
        while (i<words.length) {
            if (words[i].startsWith(query)) {
                // Rows are 20 pixels apart whatever the font height, and paint's underline
                // arithmetic relies on the same spacing.
                y=offset+matchCount*20;
                g.drawString(words[i],gap,y,Graphics.TOP|Graphics.LEFT);
                // The word index is recorded so a later select can open that row's entry.
                matchIndexes[matchCount]=i;
                matchCount++;
                if (matchCount==(linesPerPage-1)) {
                    y=offset+(matchCount*20);
                    // The list is sorted, so the next word tells whether more words match.
                    if (i+1<words.length&&words[i+1].startsWith(query))
                        g.drawString("more...",gap,y,Graphics.TOP|Graphics.LEFT);
                    break;
                }
            }
            i++;
        }
    }


    /**
     * method to fit long text in the display
     * @param str the text to be wrapped
     * @param g the graphics context to be used
     * @param offset offset from top
     * @param gap gap from left
     * @return number of lines drawn
     */
    private int drawWrapped(String str, Graphics g, int offset, int gap) {
        int lines=1;
        Font f=g.getFont();
        String[] tokens;
        tokens=new String[1];
        tokens[0]=str;
        // The empty string is not split, because split reads its last character; a single "" token
        // is used instead.
        if (str.length()!=0)
            tokens=split(str," ");
        String line=tokens[0];
        // result collects every token consumed, joined by single spaces, so its length marks where
        // the unread text begins in str when str uses single spaces. For example, with "a b c",
        // after "b" result is "a b" and the rest is " c".
        String result=line;
        int y=offset;
        for (int i=1; i<tokens.length; i++) {
            result+=(" "+tokens[i]);
            if (tokens[i].equals("\n")) {
                g.drawString(line,gap,y,Graphics.TOP|Graphics.LEFT);
                lines++;
                //new line
                y+=(f.getHeight()+1);
                line=""; //new line
                // A new page starts when fewer than two rows plus 5 pixels remain below this line
                // and words are still left, which keeps the footer line clear.
                if (y+3*(f.getHeight()+1)+5>=getHeight() && i<tokens.length-1) {
                    paged=true;
                    // The page being drawn keeps the text consumed so far, and the next slot gets
                    // the remainder for the down key to show.
                    pages[pageCount-1]=result;
                    pages[pageCount]=str.substring(result.length());
                    pageCount++;
                    System.out.println(pages[pageCount]);
                    break;
                }
            } else if (f.stringWidth(tokens[i])+f.stringWidth(line)+5<getWidth()-7) {
                line+=" "+tokens[i];
            } else {
                //draw line
                g.drawString(line,gap,y,Graphics.TOP|Graphics.LEFT);
                lines++;
                y+=f.getHeight()+1;
                line=tokens[i];
                // Same page-break test as the newline branch. The token that started the new row
                // was added to result and is drawn below at 268, so the next page begins after it.
                if (y+3*(f.getHeight()+1)+5>=getHeight() && i<tokens.length-1) {
                    //break and paginate
                    paged=true;
                    pages[pageCount-1]=result;
                    pages[pageCount]=str.substring(result.length());
                    System.out.println(pages[pageCount]);
                    pageCount++;
                    break;
                }
            }
        }
        // The last partial row is always drawn, including after a page break.
        g.drawString(line,gap,y,Graphics.TOP|Graphics.LEFT);
        return lines;
    }

    /**
     * Only the first character of delimiter is used. Repeated delimiters give empty pieces, and a
     * trailing delimiter adds none: "a::b" gives "a", "", "b", while "a b " gives "a", "b". The
     * input must not be empty.
     */
    private static String[] split(String input, String delimiter) {
        int i=0;
        //first, count the number of delimiters
        int count=0;
        for (i=0; i<input.length(); i++) {
            if (input.charAt(i)==delimiter.charAt(0))
                count++;
        }
        if (input.charAt(input.length()-1)!=delimiter.charAt(0))
            count++;
        String[] res=new String[count];
        i=0;
        int x=0;
        int j=0;
        for (i=0; i<input.length(); i++) {
            if (input.charAt(i)==delimiter.charAt(0)) {
                res[j]=input.substring(x,i);
                j++;
                x=i+1;
            }
        }
        if (input.charAt(input.length()-1)!=delimiter.charAt(0))
            res[j]=input.substring(x,input.length());
        return res;
    }

    /**
     * Each command is a separate object, so at most one branch runs; Exit ends the MIDlet through
     * quit().
     */
    public final void commandAction(Command c,Displayable d) {
        if (c==exitCommand)
            midlet.quit();
        if (c==helpCommand)
            showKeyMap();
        if (c==aboutCommand)
            showAbout();
        if (c==backCommand)
            showSearch();
    }

    /**
     * Opens a read-only form, and its Back command returns to the canvas through commandAction.
     */
    private void showAbout() {
        Form form=new Form("Wordy 2.0");
        String body="\u2029Created by: Alex Doe\u2029\u2029" +
                    "\tThank you for using Wordy v2.0. The dictionary is based on the Barrons GRE Wordlist.\u2029\u2029" +
                    "F0r m0re apps plz visit:\u2029\u2029http://apps.example";
        // The 2000-character capacity must hold the whole body, because TextField rejects longer
        // initial text.
        TextField text=new TextField("",body,2000,TextField.UNEDITABLE);
        form.append(text);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        midlet.display.setCurrent(form);
    }

    private void showKeyMap() {
        Form form=new Form("Key Mapping");
        // The text lists the same keys that keyPressed handles.
        String help="\n0: Random Word\n#: Next Word\n*: Previous Word\nNavigation keys: To choose the word\n" +
                "Select key or 1: To look up the meaning of word";
        TextField text=new TextField("",help,2000,TextField.UNEDITABLE);
        form.append(text);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        midlet.display.setCurrent(form);
    }

    /**
     * Canvas state is kept, so the next paint redraws from the current flags and indexes.
     */
    private void showSearch() {
        midlet.display.setCurrent(this);
    }

    /**
     * processes the input query
     * @param keyCode
     * zero : random word
     * 1 or select: view first/selected entry for a search
     * otherKeys: auto complete search and show results
     * navigation keys: browse search results and choose a word
     * clear : backspace
     */
    protected final void keyPressed(int keyCode) {
        // The press time is compared with lastKeyTime to decide whether a digit repeats the last
        // letter.
        lastKeyDate=new Date();
        long presentTime=lastKeyDate.getTime();
        switch (keyCode) {
            // Works only in word view and wraps the last word, 3757, to 0.
            case KEY_POUND:
                if (!editing) {
                    indexPending=true;
                    randomPending=false;
                    currentIndex++;
                    if (currentIndex==words.length)
                        currentIndex=0;
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else
                    return;
            case KEY_STAR:
                if (!editing) {
                    indexPending=true;
                    randomPending=false;
                    // Wraps 0 back to the last word.
                    currentIndex--;
                    if (currentIndex==-1)
                        currentIndex=words.length-1;
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else
                    return;
            // Works from either mode: it leaves editing and asks the next paint for a random word.
            case KEY_NUM0:
                editing=false;
                randomPending=true;
                break;
            // In editing with the query line selected the key does nothing. Otherwise it toggles
            // the mode and clears the pending flags so paint shows matchIndexes[selectedIndex-1];
            // selectedIndex survives a return to editing.
            case -5: //select key
            case KEY_NUM1:
                if (editing&&selectedIndex==0) {
                    return;
                } else {
                    editing=!editing;
                    randomPending=false;
                    indexPending=false;
                }
                break;
            case KEY_NUM2:
                if (selectedIndex==0&&editing) {
                    // A repeat within 1000 ms cycles the last letter a→b→c→a, and otherwise "a" is
                    // added; pressing 2, 2 quickly gives "b", and 2 again after a pause gives
                    // "ba". The last letter exists because each key that shortens query also
                    // resets lastKey.
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'a','c');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="a";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            case KEY_NUM3:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'d','f');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="d";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            case KEY_NUM4:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'g','i');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="g";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            case KEY_NUM5:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'j','l');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="j";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            case KEY_NUM6:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'m','o');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="m";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            // Key 7 cycles through four letters, p to s, and key 9 likewise cycles w to z.
            case KEY_NUM7:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'p','s');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="p";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            case KEY_NUM8:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'t','v');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="t";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            case KEY_NUM9:
                if (selectedIndex==0&&editing) {
                    if (lastKey==keyCode&&presentTime<(lastKeyTime+1000)) {
                        char a=query.charAt(query.length()-1);
                        a=cycleChar(a,'w','z');
                        query=query.substring(0,query.length()-1)+a;
                    } else
                        query+="w";
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    return;
                }
            // Deletes the last letter only while the query line is selected; with an empty query
            // it just repaints.
            case -8: //clear key
                if (editing&&selectedIndex==0) {
                    if (query.length()>0) {
                        query=query.substring(0,query.length()-1);
                    }
                    break;
                } else {
                    return;
                }
            // In editing it cycles 0..matchCount; with 3 matches that is 0, 1, 2, 3, 0. In word
            // view it turns to the next page, stopping at the last one.
            case -2: //navigation key: down
                if (editing) {
                    selectedIndex++;
                    if (selectedIndex>matchCount)
                        selectedIndex=0;
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    if (paged) {
                        //do next page
                        pageIndex++;
                        if (pageIndex==pageCount) {
                            pageIndex=pageCount-1;
                        }
                        pageChanged=true;
                        repaint();
                        return;
                    } else
                        return;
                }
            // Moves backward, wrapping 0 to matchCount; in word view it stops at page 0.
            case -1: //navigation key: up
                if (editing) {
                    selectedIndex--;
                    if (selectedIndex==-1)
                        selectedIndex=matchCount;
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    if (paged) {
                        //do previous page
                        pageIndex--;
                        if (pageIndex<0) {
                            pageIndex=0;
                        }
                        pageChanged=true;
                        repaint();
                        return;
                    } else
                        return;
                }
            case -4: //navigation key: right, moves forward like down
                if (editing) {
                    selectedIndex++;
                    if (selectedIndex>matchCount)
                        selectedIndex=0;
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    if (paged) {
                        //do next page
                        pageIndex++;
                        if (pageIndex==pageCount) {
                            pageIndex=pageCount-1;
                        }
                        pageChanged=true;
                        repaint();
                        return;
                    } else
                        return;
                }
            case -3: //navigation key: left, moves back like up
                if (editing) {
                    selectedIndex--;
                    if (selectedIndex==-1)
                        selectedIndex=matchCount;
                    lastKey=keyCode;
                    lastKeyTime=presentTime;
                    repaint();
                    return;
                } else {
                    if (paged) {
                        //do previous page
                        pageIndex--;
                        if (pageIndex<0) {
                            pageIndex=0;
                        }
                        pageChanged=true;
                        repaint();
                        return;
                    } else
                        return;
                }
            // Other keys return without touching lastKey, so a digit repeated within the time
            // window still cycles.
            default:
                return;
        }
        // Shared tail for 0, select/1 and clear: it records the key and time, then redraws.
        lastKey=keyCode;
        lastKeyTime=presentTime;
        repaint();
    }

    /**
     * Returns the next character, wrapping upper back to lower; with p..s, 's' gives 'p'.
     */
    private static char cycleChar(char in, char lower, char upper) {
        if (in==upper) {
            return lower;
        }
        return (char)(in+1);
    }
}

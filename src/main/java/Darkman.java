/*
 * Runs a touch-driven maze game on Java ME. The MIDlet creates one GameCanvas, and that canvas's
 * own thread shows a menu, plays a round, pages through a manual or lists per-level best times,
 * then returns to the menu until the exit row is tapped. A round takes place on a square grid of
 * screens, each a pantalla holding the coordinates and visibility of its walls, coins, poisons,
 * ghost, key, door and scroll; one shared pool of sprites is repositioned from the current
 * screen's data whenever the character crosses an edge. Each tick polls keys, steps toward a held
 * touch, applies contacts to an energy value that also drains over time, and redraws. Pointer
 * callbacks arrive on the event thread and only set fields, including volatile flags that the game
 * thread spins on. Best times live in a record store as one string of eight name:time entries,
 * read at start-up and rewritten after a new record.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the state shared by the app lifecycle and the canvas: level, grid size, sound players and
 * switch, the record table, and the images and sprites the canvas loads or builds into it.
 */
public class Darkman extends MIDlet {

    /**
     * Null until the first startApp, which tests it to tell a first start from a resume.
     */
    private Display display;

    /**
     * Background tiles for pinta_fondo (fondo2 behind play and menus, fondo3 behind name entry)
     * and the win and loss pictures that drawScreen centers; the canvas constructor loads all
     * four.
     */
    private Image fondo2, fondo3;
    private Image castillo, calavera;

    /**
     * One best-time entry per level: nombre is the eight-letter name and tiempo the seconds as
     * text, which drawScreen parses with Double.valueOf when comparing a new time, so with the
     * defaults any valid win under 999 seconds is a record.
     */
    static class sco {

        String nombre = "AAAAAAAA";
        String tiempo = "999.00";
    }

    /**
     * Grid size in screens. The starting 10 only sizes the canvas's screen array; inicio resets
     * both to nivel + 1 before each round, so level 8 gives a 9 by 9 grid that still fits the 11
     * by 11 array.
     */
    private int maxpx = 10, maxpy = 10;
    /**
     * Current level, cycled 1..8 by the second menu row; it sets the grid size, the ghost's chase
     * odds, the map marker sizes and which record slot a win competes for.
     */
    private int nivel = 1;
    /**
     * Free text drawn at the top right in debug mode; musica stores player errors here and procesa
     * clears it on every step.
     */
    String st = "";
    /**
     * When true, the labyrinth builder stops in drawDebug after each message until a tap, and
     * drawScreen shows the current screen's coordinates.
     */
    boolean depura = false;
    /**
     * The waitfor_ flags are set by the game thread before it waits and cleared by pulsa_tactil on
     * the next tap. They are volatile so that the waiting thread sees the event thread's write.
     */
    volatile boolean muros_lab = false, waitfor_menu = false, waitfor_manual = false, waitfor_debug = false;
    /**
     * Background loop, win jingle and hit sound, created in that order by musica; player_golpe
     * being non-null is the sign that all three exist.
     */
    private Player player, player_win, player_golpe;
    /**
     * Sound switch, toggled from the menu or the in-game note icon; it starts off, so nothing
     * plays until chosen.
     */
    private boolean playmusica = false;
    /**
     * Sizes the record and name-entry arrays; slot 0 of each stays unused, leaving eight levels
     * and eight letters.
     */
    int tope = 9;
    private static RecordStore myStore;
    /**
     * Indexed by level; the constructor fills slots 1..8 before lee_fichero writes into them.
     */
    sco[] record = new sco[tope];
    /**
     * Trecord holds the serialized table, eight entries of name:time, each ended by ';'; st_err
     * keeps the last record store error message.
     */
    String Trecord, st_err;
    /**
     * Per-column sprites for name entry, rebuilt on each call to Nombre: a letter whose frame
     * index picks the character, and up and down arrows drawn as tap guides.
     */
    Sprite sprletras[] = new Sprite[tope], sprup[] = new Sprite[tope], sprdown[] = new Sprite[tope];

    public void startApp() {
        // The host calls startApp again on a resume: the canvas and game thread go on.
        if (display != null) {
            return;
        }
        // Any exception while building or starting the canvas is printed and startApp returns.
        try {
            display = Display.getDisplay(this);
            // Constructing the canvas loads every image, creates the sound players and reads the
            // saved records, so all of that is done before the first frame.
            ExampleGameCanvas gameCanvas = new ExampleGameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            // start fetches the canvas's Graphics and launches the thread that runs the menu and
            // the rounds.
            gameCanvas.start();
            display.setCurrent(gameCanvas);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public Display getDisplay() {
        return display;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Exits MIDlet.
     */
    public void exit() {
        System.gc();
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * A stored position and visibility for one object on one screen; cambia_pantalla copies these
     * onto the shared sprites, and colisiones writes visibility back when something is picked up
     * or used.
     */
    static class coor {

        int x = 0;
        int y = 0;
        boolean visible = true;
    }

    /**
     * One screen of the board. Only the first n_m, n_c and n_v slots of m, c and v count, and
     * inicio fills m with 50, v with 4 and c with 6 objects, so the counts must stay within those.
     * visitado marks screens drawn with their contents on the map and counted by valida_record;
     * the four direction flags say which neighbours exist, for the edge arrows.
     */
    static class pantalla {

        coor[] m = new coor[50]; // muros
        coor[] v = new coor[20]; // venenos
        coor[] c = new coor[20]; // monedas
        coor fan, llave, puerta, pergamino;
        int n_m = 0;
        int n_c = 0;
        int n_v = 0;
        boolean visitado = false;
        boolean norte = false, sur = false, este = false, oeste = false;
    }

    /**
     * The canvas.
     */
    public static class ExampleGameCanvas extends GameCanvas implements Runnable {

        /**
         * Board indexed [column][row] from 1 up to maxpx and maxpy, with row and column 0 unused;
         * inicio replaces every screen at the start of a round.
         */
        private pantalla p[][];
        /**
         * Keeps the round loop in run going; stop clears it, and pulsa_tactil reads it to decide
         * whether a tap belongs to the round.
         */
        private boolean isPlay = false;
        private long delay;
        /**
         * Counts frames 1..4 so that drawElementos advances the poison animation once every fourth
         * frame.
         */
        private int delay_v = 1;
        /**
         * Top-left of the character sprite; procesa and input aim with the point 16 pixels right
         * of and below it.
         */
        private int currentX;
        private int currentY;
        private int width;
        private int height;
        /**
         * Set on press or drag and cleared on release; while set, each tick of run steps the
         * character toward (tactil_x, tactil_y), so holding a finger down keeps walking.
         */
        private boolean tactil_pulsado = false;
        private int tactil_x, tactil_y;
        /**
         * ult_dir is the facing used for walking frames: 1 up, 2 down, 3 right, 4 left. paso is
         * the step in pixels per tick. px and py pick the current screen in p, and every choca_
         * test reads them.
         */
        private int ult_dir = 1, paso = 4, px = 1, py = 1;
        private Date ahora, hini, hfin, hora;
        /**
         * Millisecond clock readings: h1 and h2 pace the energy drain in colisiones, while ini and
         * fin time the round.
         */
        private long h1, h2, ini, fin;
        /**
         * Round time in hundredths of a second, so tiempo / 100 is the seconds shown and saved.
         */
        private float tiempo;
        /**
         * Set when a win beats the level's saved time on a board at least half visited; it
         * triggers name entry and saving.
         */
        private boolean hayrecord = false;
        private Random rand;
        /**
         * Pool sizes: six coins, four poisons and fifty wall sprites serve every screen, and
         * nmuros random walls are placed on each screen when the labyrinth is off.
         */
        int max = 6, maxv = 4, maxm = 50, nmuros = 8;
        private Sprite sprite, spritemini, sprfondo,
                sprfantasma, sprllave, sprtienellave, sprpuerta,
                sprmapa, sprmusica, sprpergamino, sprflechas;
        /**
         * Coin, poison and wall sprites are shared by all screens; before a screen is shown or
         * tested, their positions and visibility are loaded from that screen's pantalla.
         */
        Sprite sprcomida[] = new Sprite[max];
        Sprite sprveneno[] = new Sprite[maxv];
        Sprite sprmuros[] = new Sprite[maxm];
        /**
         * ncomida is the energy, capped at 10000, and the round is lost below zero; nveneno is
         * what the next poison takes, starting at 100 and growing by 20 with each hit.
         */
        int ncomida = 10000, nveneno = 100;
        /**
         * These flags cross threads: pulsa_tactil clears instrucciones, scores and, after the last
         * page, manual, and the game thread spins on manual and scores until it does.
         */
        volatile boolean tiene_llave = false, tiene_mapa = false, instrucciones = false,
                manual = false, scores = false;
        /**
         * Name entry runs while this is set; a tap in the bottom 40 pixels clears it.
         */
        boolean input_nombre = false;
        /**
         * Name saved with a new record; Nombre replaces it with the chosen letters.
         */
        String st_nombre = "AAAAAAAA";
        /**
         * Manual page 1..6; the tap that brings it to 7 closes the manual.
         */
        int pag_man = 0;
        /**
         * victoria ends the game thread's wait on the win screen once a tap clears it; derrota
         * makes drawScreen show the loss panel and set salir, which lets SALIR end the round
         * without asking; aviso shows the exit question and ver_mapa the map until the next press.
         */
        volatile boolean victoria = false, derrota = false, salir = false,
                aviso = false, ver_mapa = false;
        /**
         * Graphics of the off-screen buffer, shared by every drawing method and shown with
         * flushGraphics.
         */
        Graphics g;
        private boolean isMenu = true;
        /**
         * Menu row last tapped, computed from the tap height in pulsa_tactil; run acts on 1 to 6
         * and resets it to 0 after options that return to the menu.
         */
        private int opcmenu = 0;
        /**
         * Menu labels: 0 is the title and 1..6 are the rows that menu draws in order, which
         * matches the row number pulsa_tactil computes.
         */
        String Tmenu[] = new String[9];
        private final Darkman midlet;
        InputStream is2;
        OutputStream os2;

        String st_fichero = "";
        /**
         * Block codes for the labyrinth, filled by extrae_lab as laberinto[column][row] with
         * columns 1..4 and rows 1..6; unfilled cells hold 0, which places no block.
         */
        int laberinto[][] = new int[10][10];

        /**
         * Constructor.
         *
         * @param midlet parent MIDlet.
         */
        public ExampleGameCanvas(Darkman midlet) {
            // GameCanvas(true) suppresses ordinary key events, so keys are read only through
            // getKeyStates in input.
            super(true);
            this.midlet = midlet;
            // Sized once for the largest grid; later rounds reuse the array and replace its
            // screens.
            p = new pantalla[this.midlet.maxpx + 1][this.midlet.maxpy + 1];
            setFullScreenMode(true);

            isPlay = false;
            // Delay between ticks.
            delay = 50;

            try {
                Image image = Image.createImage("/capa_t5.png");
                // The character sheet is cut into 27 by 45 frames; choca_capa_muro,
                // coloca_patron_lab and coloca_muros size their tests and blocks from these
                // dimensions.
                sprite = new Sprite(image, 27, 45);
                Image imagemini = Image.createImage("/capamini.jpg");
                // This 14 by 14 sprite is never drawn; choca_capa_muro moves it onto the
                // character's lower body and tests walls against it.
                spritemini = new Sprite(imagemini, 14, 14);

                Image comida = Image.createImage("/dinero_t.png");
                // Sprites in one pool share an image, and each keeps its own position and frame.
                for (int i = 0; i < max; i++) {
                    sprcomida[i] = new Sprite(comida, 33, 26);
                }

                Image veneno = Image.createImage("/veneno_t2.png");
                for (int i = 0; i < maxv; i++) {
                    sprveneno[i] = new Sprite(veneno, 32, 27);
                }
                Image muro = Image.createImage("/murito_t.png");
                for (int i = 0; i < maxm; i++) {
                    sprmuros[i] = new Sprite(muro, 35, 29);
                }
                this.midlet.fondo2 = Image.createImage("/zzz2.jpg");
                this.midlet.fondo3 = Image.createImage("/zzz3.jpg");
                this.midlet.castillo = Image.createImage("/castillo.jpg");
                this.midlet.calavera = Image.createImage("/calavera3.jpg");
                Image fantasma = Image.createImage("/fantasma.png");
                sprfantasma = new Sprite(fantasma, 32, 48);
                Image puerta = Image.createImage("/puerta.png");
                sprpuerta = new Sprite(puerta, 59, 85);
                Image llave = Image.createImage("/llave.png");
                sprllave = new Sprite(llave, 32, 19);
                // A second key sprite for the held-key icon, so drawing the icon never moves the
                // key on the board.
                sprtienellave = new Sprite(llave, 32, 19);
                Image mapa = Image.createImage("/mapa.png");
                sprmapa = new Sprite(mapa, 26, 20);
                Image musica = Image.createImage("/musica.png");
                sprmusica = new Sprite(musica, 35, 29);
                Image pergamino = Image.createImage("/pergamino2.png");
                sprpergamino = new Sprite(pergamino, 40, 42);
                Image flechas = Image.createImage("/flechas.png");
                sprflechas = new Sprite(flechas, 40, 40);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            Tmenu[0] = "DARKMAN by Umbragames";
            Tmenu[1] = "Jugar";
            Tmenu[2] = "Nivel 1 (2x2)";
            // Reads OFF because playmusica starts false; each later toggle rewrites the label.
            Tmenu[3] = "Musica OFF";
            Tmenu[4] = "Instrucciones";
            Tmenu[5] = "Puntuaciones";
            Tmenu[6] = "Salir";

            // The players are created now; the background would only start here if playmusica were
            // already on.
            musica();

            // Slots 1..8 get entries before lee_fichero fills them; slot 0 stays null.
            for (int i = 1; i < this.midlet.tope; i++) {
                this.midlet.record[i] = new sco();
            }
            lee_fichero();
        }

        /**
         * Starts main game thread.
         */
        public void start() {
            g = getGraphics();
            // The canvas itself is the Runnable, so run holds the whole menu and round loop on
            // this new thread, apart from the event thread that delivers taps.
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * Exits main game thread.
         */
        public void stop() {
            // Ending isPlay lets the round loop in run exit after its current tick; clearing
            // opcmenu keeps the option tests after it from firing, so run shows the menu again.
            isPlay = false;
            opcmenu = 0;
        }

        /**
         * Fills one screen: walls, then poisons, then coins, retrying until all coins fit within
         * the attempt budget, then the ghost, key, scroll and door. The key, scroll and door get
         * positions on every screen but start hidden; inicio reveals each on one chosen screen.
         */
        private void inicializa_pantalla(int px, int py) {

            // colocar veneno
            // colocar comida
            boolean ok = false;
            // The choca_ tests read the fields px and py and the wall sprites, so both are pointed
            // at this screen: the fields here, the sprites after each try's walls.
            this.px = px;
            this.py = py;
            // Walls that earlier screens mirrored onto this one are already counted; each retry
            // restores this count, so a failed try's random walls are dropped.
            int n_m = p[px][py].n_m;
            while (!ok) {
                ok = true;
                p[px][py].n_m = n_m;
                // In labyrinth mode coloca_muros_lab has already laid the walls, so a retry only
                // re-places poisons and coins.
                if (!this.midlet.muros_lab) {
                    coloca_muros(px, py);
                }
                // Wall sprites must hold this screen's walls before poisons and coins are tested
                // against them.
                asigna_muros_sprite(px, py);
                coloca_veneno(px, py);
                // coloca_comida also tests coins against the poison sprites, so it must follow
                // coloca_veneno.
                if (!coloca_comida(px, py)) {
                    ok = false;
                }
            }
            // colocar el fantasma
            p[px][py].fan.y = rand.nextInt(getHeight() - 1 - 32) + 10;
            p[px][py].fan.x = rand.nextInt(getWidth() - 1 - 32 - 60) + 30;
            // nextInt(100) above 50 means 51..99, so a ghost appears on 49 of every 100 screens on
            // average.
            if (rand.nextInt(100) > 50) {
                p[px][py].fan.visible = true;
            } else {
                p[px][py].fan.visible = false;
            }
            // colocar la llave
            int y, x;
            // A hidden sprite never collides, so the key and the scroll are shown while placed.
            sprllave.setVisible(true);
            do {
                // Key y lies in 1..height-53 and x in 1..width-33; draws repeat until the key
                // misses every wall at pixel level.
                y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                x = rand.nextInt(getWidth() - 1 - 32) + 1;
            } while (choca_llave_muro(x, y));
            p[px][py].llave.y = y;
            p[px][py].llave.x = x;
            p[px][py].llave.visible = false; // inicialmente no esta visible
            // colocar el pergamino
            sprpergamino.setVisible(true);
            do {
                y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                x = rand.nextInt(getWidth() - 1 - 32) + 1;
            } while (choca_pergamino_muro(x, y));
            p[px][py].pergamino.y = y;
            p[px][py].pergamino.x = x;
            p[px][py].pergamino.visible = false; // inicialmente no esta visible
            // colocar la puerta
            p[px][py].puerta.y = rand.nextInt(getHeight() - sprpuerta.getHeight() - 10) + 10;
            p[px][py].puerta.x = rand.nextInt(getWidth() - 1 - 32 - 60) + 30;
            p[px][py].puerta.visible = false; // inicialmente no esta visible
            // visitado is cleared here; inicio sets it for the starting screen and
            // mira_si_cambia_pantalla for each screen entered.
            p[px][py].visitado = false;
        }

        /**
         * Initializes new game.
         */
        public void inicio() {

            // Starts a round: resets energy, poison cost and flags, seeds a new Random, builds a
            // fresh board for the level, places the key, door and scroll on chosen screens, drops
            // the character at a free spot and starts the clock.
            width = getWidth();
            height = getHeight();
            sprfantasma.setPosition(width / 2, height / 2);
            ncomida = 10000;
            nveneno = 100;
            tiene_llave = false;
            tiene_mapa = false;
            instrucciones = false;
            victoria = false;
            derrota = false;
            salir = false;
            aviso = false;

            // Seeded from the clock, so each round gets a different board.
            rand = new Random();
            ahora = new Date(); // fecha actual
            rand.setSeed(ahora.getTime());

            // inicializa las pantallas
            this.midlet.maxpx = this.midlet.nivel + 1;
            this.midlet.maxpy = this.midlet.nivel + 1;
            for (int i = 1; i <= this.midlet.maxpx; i++) {
                for (int j = 1; j <= this.midlet.maxpy; j++) {
                    p[i][j] = new pantalla();
                    // Every slot up to the pool size gets a fresh coor, so any count within the
                    // pool sizes refers to real objects.
                    for (int k = 0; k < maxm; k++) {
                        p[i][j].m[k] = new coor(); // muros
                    }
                    for (int k = 0; k < maxv; k++) {
                        p[i][j].v[k] = new coor(); // venenos
                    }
                    for (int k = 0; k < max; k++) {
                        p[i][j].c[k] = new coor(); // monedas
                    }
                    p[i][j].puerta = new coor();
                    p[i][j].fan = new coor();
                    p[i][j].llave = new coor();
                    p[i][j].pergamino = new coor();
                    p[i][j].n_c = 0;
                    p[i][j].n_m = 0;
                    p[i][j].n_v = 0;
                }
            }
            // Labyrinth walls are laid on all screens first, so each inicializa_pantalla finds its
            // walls already counted.
            if (this.midlet.muros_lab) {
                coloca_muros_lab();
            }
            for (int i = 1; i <= this.midlet.maxpx; i++) {
                for (int j = 1; j <= this.midlet.maxpy; j++) {
                    // Screens are filled column by column; coloca_muros mirrors edge walls into
                    // neighbours, and a neighbour filled later keeps them because its
                    // inicializa_pantalla starts from the count already there.
                    inicializa_pantalla(i, j);
                    // Neighbour flags for the edge arrows: north and west exist past the first row
                    // or column, south and east before the last.
                    if (j > 1) {
                        p[i][j].norte = true;
                    } else {
                        p[i][j].norte = false;
                    }
                    if (i > 1) {
                        p[i][j].oeste = true;
                    } else {
                        p[i][j].oeste = false;
                    }
                    if (j < this.midlet.maxpy) {
                        p[i][j].sur = true;
                    } else {
                        p[i][j].sur = false;
                    }
                    if (i < this.midlet.maxpx) {
                        p[i][j].este = true;
                    } else {
                        p[i][j].este = false;
                    }
                }
            }
            // colocar en una pantalla la llave
            int xl = rand.nextInt(this.midlet.maxpx) + 1;
            int yl = rand.nextInt(this.midlet.maxpy) + 1;
            p[xl][yl].llave.visible = true;
            // colocar en otra pantalla la puerta
            int xp, yp;
            do {
                xp = rand.nextInt(this.midlet.maxpx) + 1;
                yp = rand.nextInt(this.midlet.maxpy) + 1;
            } while (xp == xl && yp == yl); //en otra pantalla
            p[xp][yp].puerta.visible = true;
            // colocar el pergamino
            p[rand.nextInt(this.midlet.maxpx) + 1][rand.nextInt(this.midlet.maxpy) + 1].pergamino.visible = true;
            // posiciona el personaje
            px = rand.nextInt(this.midlet.maxpx) + 1;
            py = rand.nextInt(this.midlet.maxpy) + 1;
            // The starting screen counts as visited toward valida_record.
            p[px][py].visitado = true;
            // Loads the shared sprites with the starting screen's objects, so the wall test below
            // checks this screen's walls.
            cambia_pantalla();

            do {
                // Start spot in 1..width-33 by 1..height-53, redrawn until the character's lower
                // body clears every wall's collision rectangle.
                currentY = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                currentX = rand.nextInt(getWidth() - 1 - 32) + 1;
            } while (choca_capa_muro(currentX, currentY,false));

            // The round clock starts only after the board is built, so building time is not
            // counted.
            hini = new Date();
            ini = hini.getTime(); // marca el inicio de tiempo
            hayrecord = false;
        }

        /**
         * Tests whether the character at (x, y) would touch a wall of the current screen. Only the
         * 14-pixel box placed one third across and two thirds down is tested, so the head may
         * overlap a wall but the feet cannot; with a 27 by 45 frame the box starts at (x+9, y+30).
         * metodo picks pixel-level (true) or rectangle tests. The main sprite is left at (x, y)
         * until drawElementos moves it back to the current position.
         */
        public boolean choca_capa_muro(int x, int y, boolean metodo) {
            boolean c = false;

            spritemini.setPosition(x + sprite.getWidth() / 3, y + (int) (sprite.getHeight() / 1.5));
            spritemini.setVisible(true);
            sprite.setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(spritemini, metodo)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * True when the key at (x, y) overlaps any wall of the current screen at pixel level; the
         * key sprite is left there.
         */
        public boolean choca_llave_muro(int x, int y) {
            boolean c = false;
            sprllave.setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprllave, true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Same test for the scroll, which is also left at the tested spot.
         */
        public boolean choca_pergamino_muro(int x, int y) {
            boolean c = false;
            sprpergamino.setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprpergamino, true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Same test for coin sprite n; it leaves the coin at (x, y).
         */
        public boolean choca_comida_muro(int n, int x, int y) {
            boolean c = false;
            sprcomida[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprcomida[n], true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Same test for poison sprite n, used by coloca_veneno's redraw loop.
         */
        public boolean choca_veneno_muro(int n, int x, int y) {
            boolean c = false;
            sprveneno[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_m; i++) {
                if (sprmuros[i].collidesWith(sprveneno[n], true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * True when coin n at (x, y) overlaps one of the current screen's poisons; the poison
         * sprites must already hold this screen's positions, as coloca_veneno leaves them.
         */
        public boolean choca_comida_veneno(int n, int x, int y) {
            boolean c = false;
            sprcomida[n].setPosition(x, y);
            for (int i = 0; i < p[px][py].n_v; i++) {
                if (sprveneno[i].collidesWith(sprcomida[n], true)) {
                    c = true;
                }
            }
            return c;
        }

        /**
         * Places all four poisons on screen (npx, npy), each redrawn in 1..width-33 by
         * 1..height-53 until it clears every wall, and leaves the sprites at those spots for the
         * coin tests that follow. Setting n_v to maxv makes a repeat call replace the earlier
         * poisons.
         */
        public void coloca_veneno(int npx, int npy) {
            int x, y;
            p[npx][npy].n_v = maxv;
            for (int i = 0; i < maxv; i++) {
                sprveneno[i].setVisible(true);
                do {
                    y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                    x = rand.nextInt(getWidth() - 1 - 32) + 1;
                } while (choca_veneno_muro(i, x, y));
                p[npx][npy].v[i].x = x;
                p[npx][npy].v[i].y = y;
                p[npx][npy].v[i].visible = true;
                sprveneno[i].setPosition(x, y);
                // A random starting frame keeps the poisons from animating in step.
                sprveneno[i].setFrame(rand.nextInt(11));
            }
        }

        /**
         * Loads the poison sprites from stored positions and visibility, so a poison touched
         * earlier stays hidden when the screen is entered again.
         */
        public void asigna_veneno_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_v; i++) {
                sprveneno[i].setPosition(p[npx][npy].v[i].x, p[npx][npy].v[i].y);
                sprveneno[i].setVisible(p[npx][npy].v[i].visible);
                sprveneno[i].setFrame(rand.nextInt(12));
            }
        }

        /**
         * Appends the walls of one 3 by 3 block whose top-left is (x, y). The pattern is read row
         * by row, and each '*' places a wall at column c and row f, spaced 1.5 sprite widths
         * across and 0.8 heights down (40 and 36 pixels for a 27 by 45 frame). For "***   ***"
         * that gives six walls on the top and bottom rows with the middle row open. Walls past
         * maxm are skipped.
         */
        public void coloca_patron_lab(int npx, int npy, int x, int y, String patron) {
            int c, f, tx, ty;
            tx = (int) (sprite.getWidth() * 1.5);
            ty = (int) (sprite.getHeight() * 0.8);
            int i = p[npx][npy].n_m;
            for (f = 0; f < 3; f++) {
                for (c = 0; c < 3; c++) {
                    if (i < maxm) {
                        if (patron.substring(f * 3 + c, f * 3 + c + 1).startsWith("*")) {
                            p[npx][npy].m[i].x = x + tx * c;
                            p[npx][npy].m[i].y = y + ty * f;
                            i++;
                        }
                    }
                    if (this.midlet.depura) {
                        drawDebug(npx + "." + npy + "|Pos:" + (f * 3 + c) + (patron.substring(f * 3 + c, f * 3 + c + 1)) + "Colocando muro en posicion: " + (x + tx * c) + "." + (y + ty * f));
                    }
                }
            }
            p[npx][npy].n_m = i;
            if (this.midlet.depura) {
                drawDebug("muros colocados:" + i);
            }
        }

        /**
         * Maps block codes 1..16 to wall patterns; any other code, including the 0 of an unfilled
         * table cell, places nothing.
         */
        public void coloca_bloque_lab(int npx, int npy, int x, int y, int i) {
            switch (i) {
                case 1:
                    coloca_patron_lab(npx, npy, x, y, "***   ***");
                    break;
                case 2:
                    coloca_patron_lab(npx, npy, x, y, "* ** ** *");
                    break;
                case 3:
                    coloca_patron_lab(npx, npy, x, y, "***   * *");
                    break;
                case 4:
                    coloca_patron_lab(npx, npy, x, y, "* *   ***");
                    break;
                case 5:
                    coloca_patron_lab(npx, npy, x, y, "* *  ** *");
                    break;
                case 6:
                    coloca_patron_lab(npx, npy, x, y, "* **  * *");
                    break;
                case 7:
                    coloca_patron_lab(npx, npy, x, y, "* *   * *");
                    break;
                case 8:
                    coloca_patron_lab(npx, npy, x, y, "**** ****");
                    break;
                case 9:
                    coloca_patron_lab(npx, npy, x, y, "***  ****");
                    break;
                case 10:
                    coloca_patron_lab(npx, npy, x, y, "****  ***");
                    break;
                case 11:
                    coloca_patron_lab(npx, npy, x, y, "**** ** *");
                    break;
                case 12:
                    coloca_patron_lab(npx, npy, x, y, "* ** ****");
                    break;
                case 13:
                    coloca_patron_lab(npx, npy, x, y, "***  ** *");
                    break;
                case 14:
                    coloca_patron_lab(npx, npy, x, y, "* **  ***");
                    break;
                case 15:
                    coloca_patron_lab(npx, npy, x, y, "****  * *");
                    break;
                case 16:
                    coloca_patron_lab(npx, npy, x, y, "* *  ****");
                    break;
            }
        }

        /**
         * Fills laberinto from the fixed code list: 24 values taken in order, four per row for
         * rows 1..6, so the first four codes (11, 11, 15, 5) become row 1, columns 1..4. Each
         * value is cut at the next ';', so every value, the last included, must end with one.
         */
        public void extrae_lab() {
            String aux = "";
            String stlaberinto = "11;11;15;5;6;5;2;12;2;12;2;11;2;15;5;2;6;5;14;5;12;14;9;12;"; // codigos de bloque separados por ";"
            int k;
            for (int i = 1; i <= 6; i++) {
                for (int j = 1; j <= 4; j++) {
                    k = stlaberinto.indexOf(";");
                    aux = stlaberinto.substring(0, k);
                    stlaberinto = stlaberinto.substring(k + 1);

                    // Codes are parsed as doubles and truncated to int.
                    laberinto[j][i] = (int) (double) Double.valueOf(aux);
                }
            }
        }

        /**
         * Lays labyrinth blocks on every screen. Each screen takes two blocks across and three
         * down, and screen (i, j) reads columns 2i-1..2i and rows 3j-2..3j of laberinto, so screen
         * (2, 1) reads columns 3 and 4 of rows 1 to 3. With a 27 by 45 frame a block spans 120 by
         * 108 pixels.
         */
        public void coloca_muros_lab() { // bloques de 3x3 
            int pixelx, pixely, i, j;
            if (this.midlet.depura) {
                drawDebug(this.midlet.maxpx + " " + this.midlet.maxpy);
            }
            extrae_lab(); // convierte los codigos del laberinto en bloques
            for (i = 1; i <= this.midlet.maxpx; i++) {
                for (j = 1; j <= this.midlet.maxpy; j++) {
                    pixelx = 0;
                    for (int i1 = 1; i1 <= 2; i1++) {
                        pixely = 0;
                        for (int j1 = 1; j1 <= 3; j1++) {
                            if (this.midlet.depura) {
                                drawDebug("Colocando bloque del laberinto: " + i + "." + j + "|" + (i - 1) * 2 + (i1) + "." + (j - 1) * 3 + (j1) + "Bloque:" + laberinto[(i - 1) * 2 + i1][(j - 1) * 3 + j1]);
                            }
                            coloca_bloque_lab(i, j, pixelx, pixely, laberinto[(i - 1) * 2 + i1][(j - 1) * 3 + j1]);
                            // The steps match the block size in coloca_patron_lab: three cells of
                            // 0.8 times the sprite height down and three of 1.5 times its width
                            // across, so blocks tile without gaps.
                            pixely += (int) (sprite.getHeight() * 0.8) * 3;
                        }
                        pixelx += (int) (sprite.getWidth() * 1.5) * 3;
                    }
                }
            }
            if (this.midlet.depura) {
                drawDebug("Acabando de colcar muros");
            }
        }

        /**
         * Adds nmuros random walls to screen (npx, npy), each wholly on screen. A wall within a
         * character width plus 5 pixels of an edge that has a neighbour gets a twin on that
         * neighbour's opposite edge, so it continues across the crossing. With width 240, a
         * 35-pixel wall and a 27-pixel frame, x below 32 copies to x = 205 on the west screen, and
         * x above 173 copies to x = 0 on the east one.
         */
        public void coloca_muros(int npx, int npy) {
            int y, x, i2;
            for (int i = 0; i < nmuros; i++) {
                y = rand.nextInt(getHeight() - sprmuros[0].getHeight());
                x = rand.nextInt(getWidth() - sprmuros[0].getWidth());
                // The post-increment hands back the old count, which is the index of the free
                // slot.
                i2 = p[npx][npy].n_m++;
                p[npx][npy].m[i2].x = x;
                p[npx][npy].m[i2].y = y;
                p[npx][npy].m[i2].visible = true;
                // asigna_muros_sprite overwrites these sprites right after, which also brings in
                // walls mirrored from neighbours.
                sprmuros[i].setPosition(x, y);
                sprmuros[i].setVisible(true);
                if (x < sprite.getWidth() + 5 && npx > 1) {
                    i2 = p[npx - 1][npy].n_m++;
                    p[npx - 1][npy].m[i2].x = getWidth() - sprmuros[0].getWidth();
                    p[npx - 1][npy].m[i2].y = y;
                }
                if (y < sprite.getHeight() + 5 && npy > 1) {
                    i2 = p[npx][npy - 1].n_m++;
                    p[npx][npy - 1].m[i2].x = x;
                    p[npx][npy - 1].m[i2].y = getHeight() - sprmuros[0].getHeight();
                }
                if (x > getWidth() - sprmuros[0].getWidth() - sprite.getWidth() - 5 && npx < this.midlet.maxpx) {
                    i2 = p[npx + 1][npy].n_m++;
                    p[npx + 1][npy].m[i2].x = 0;
                    p[npx + 1][npy].m[i2].y = y;
                }
                if (y > getHeight() - sprmuros[0].getHeight() - sprite.getHeight() - 5 && npy < this.midlet.maxpy) {
                    i2 = p[npx][npy + 1].n_m++;
                    p[npx][npy + 1].m[i2].x = x;
                    p[npx][npy + 1].m[i2].y = 0;
                }
            }
        }

        /**
         * Loads wall sprites 0..n_m-1 from the screen's stored walls; sprites past n_m keep old
         * positions, but the loops that test and draw walls stop at n_m.
         */
        public void asigna_muros_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_m; i++) {
                sprmuros[i].setPosition(p[npx][npy].m[i].x, p[npx][npy].m[i].y);
                sprmuros[i].setVisible(p[npx][npy].m[i].visible);
            }
        }

        /**
         * Places the six coins on screen (npx, npy), each redrawn until it misses walls and
         * poisons. The attempt counter is shared by all six rather than reset per coin, so after
         * 1000 draws in total each remaining coin keeps its first draw even if it overlaps; the
         * method then returns false and inicializa_pantalla rebuilds the screen.
         */
        public boolean coloca_comida(int npx, int npy) {
            int x, y, intentos;
            intentos = 0;
            p[npx][npy].n_c = 0;
            for (int i = 0; i < max; i++) {
                sprcomida[i].setVisible(true);
                do {
                    intentos++;
                    y = rand.nextInt(getHeight() - 1 - 32 - 20) + 1;
                    x = rand.nextInt(getWidth() - 1 - 32) + 1;
                } while (intentos < 1000
                        && (choca_comida_muro(i, x, y) || choca_comida_veneno(i, x, y)));
                p[npx][npy].c[i].x = x;
                p[npx][npy].c[i].y = y;
                p[npx][npy].c[i].visible = true;
                sprcomida[i].setPosition(x, y);
                sprcomida[i].setFrame(1);
                p[npx][npy].n_c++;
            }
            if (intentos < 1000) { // se pudo colocar toda la comida
                return true;
            }
            return false;
        }

        /**
         * Restores the coin sprites for a screen; collected coins stay hidden because colisiones
         * cleared their stored flag.
         */
        public void asigna_comida_sprite(int npx, int npy) {
            for (int i = 0; i < p[npx][npy].n_c; i++) {
                sprcomida[i].setPosition(p[npx][npy].c[i].x, p[npx][npy].c[i].y);
                sprcomida[i].setVisible(p[npx][npy].c[i].visible);
                sprcomida[i].setFrame(1);
            }
        }

        /**
         * Applies one tick of contacts on the current screen. Energy drops by 5 once more than a
         * second has passed since the last drop. A visible coin adds 30 and is hidden on screen
         * and in storage. A poison takes nveneno and raises it by 20, so hits cost 100, 120, 140
         * and so on. The ghost takes 100 on every tick of contact, since touching it does not hide
         * it. The key and scroll are collected, and the door wins only with the key.
         */
        public void colisiones() {
            hora = new Date();
            h2 = hora.getTime();
            // h1 moves to the current reading, so at most 5 is lost per tick however long the gap
            // since the last drop.
            if (h2 - h1 > 1000) {
                ncomida -= 5;
                h1 = h2;
            }
            for (int i = 0; i < p[px][py].n_c; i++) {
                if (sprcomida[i].collidesWith(sprite, true)) {
                    if (sprcomida[i].isVisible()) {
                        ncomida += 30;
                    }
                    sprcomida[i].setVisible(false);
                    p[px][py].c[i].visible = false;
                }
            }
            for (int i = 0; i < p[px][py].n_v; i++) {
                if (sprveneno[i].collidesWith(sprite, true)) {
                    ncomida -= nveneno;
                    nveneno += 20;
                    sprveneno[i].setVisible(false);
                    p[px][py].v[i].visible = false;
                    // The hit sound is skipped after a loss, once salir is set.
                    if (this.midlet.playmusica && !salir) {
                        PlayMusic(3);
                    }
                }
            }
            // choca fantasma y personaje
            if (sprfantasma.collidesWith(sprite, true)) {
                ncomida -= 100;
                if (this.midlet.playmusica && !salir) {
                    PlayMusic(3);
                }
            }
            // recoge llave
            if (sprllave.collidesWith(sprite, true)) {
                tiene_llave = true;
                p[px][py].llave.visible = false;
                sprllave.setVisible(false);
            }
            // recoge pergamino
            if (sprpergamino.collidesWith(sprite, true)) {
                tiene_mapa = true;
                p[px][py].pergamino.visible = false;
                sprpergamino.setVisible(false);
            }
            // abre puerta 
            if (sprpuerta.collidesWith(sprite, true) && tiene_llave) {
                victoria = true;
            }
            // limitar comida
            if (ncomida > 10000) {
                ncomida = 10000;
            }
            if (ncomida < 0) {
                derrota = true;
            }
        }

        /**
         * Game thread body. Each pass shows the menu, spins until a tap clears waitfor_menu, then
         * acts on the row in opcmenu: 1 plays a round, 2 moves to the next level, 3 toggles sound,
         * 4 pages through the manual, 5 shows the records. Row 6 ends the outer loop and destroys
         * the MIDlet; any other row just redraws the menu.
         */
        public void run() {
            g = getGraphics();

            while (opcmenu != 6) {
                // Raised before the menu is drawn, so any tap from here on releases the wait
                // below.
                this.midlet.waitfor_menu = true;
                menu(g, 6, Tmenu, 1);
                // espera la opcion elegida del menu
                while (this.midlet.waitfor_menu) {
                }
                if (opcmenu == 1) {
                    // instrucciones is set after inicio, so every round opens on the instructions
                    // panel until the first tap clears it.
                    isPlay = true;
                    inicio();
                    instrucciones = true;
                    // One tick: keys, then a step toward a held touch, then contacts, then the
                    // frame, then a 50 ms pause; a win or the exit question is resolved inside
                    // drawScreen, and stop ends the loop.
                    while (isPlay) {
                        this.input();
                        if (tactil_pulsado) {
                            procesa(tactil_x, tactil_y);
                        }
                        colisiones();
                        drawScreen(g);
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                        }
                    }// while
                } // fin_if
                if (opcmenu == 2) {
                    // Levels run 1..8 and wrap, so stepping past 8 returns to level 1 and its
                    // label.
                    this.midlet.nivel++;
                    opcmenu = 0;
                    if (this.midlet.nivel == 9) {
                        this.midlet.nivel = 1;
                    }
                    switch (this.midlet.nivel) {
                        case 1:
                            Tmenu[2] = "Nivel 1 (2x2)";
                            break;
                        case 2:
                            Tmenu[2] = "Nivel 2 (3x3)";
                            break;
                        case 3:
                            Tmenu[2] = "Nivel 3 (4x4)";
                            break;
                        case 4:
                            Tmenu[2] = "Nivel 4 (5x5)";
                            break;
                        case 5:
                            Tmenu[2] = "Nivel 5 (6x6)";
                            break;
                        case 6:
                            Tmenu[2] = "Nivel 6 (7x7)";
                            break;
                        case 7:
                            Tmenu[2] = "Nivel 7 (8x8)";
                            break;
                        case 8:
                            Tmenu[2] = "Nivel 8 (9x9)";
                            break;
                    }
                }// fin_if 
                if (opcmenu == 3) {
                    this.midlet.playmusica = !this.midlet.playmusica;
                    opcmenu = 0;
                    if (this.midlet.playmusica) {
                        Tmenu[3] = "Sonido ON";
                    } else {
                        Tmenu[3] = "Sonido OFF";
                    }
                    // With sound now on this starts the background; with it off PlayMusic stops
                    // it.
                    PlayMusic(1);
                }
                if (opcmenu == 4) {
                    manual = true;
                    pag_man = 1;
                    // Each tap advances pag_man, and pulsa_tactil ends the manual after page 6.
                    while (manual) {
                        pinta_fondo(2);
                        g.setColor(255, 255, 255);
                        if (pag_man == 1) {
                            divide_texto("INSTRUCCIONES(1)|El objetivo del juego es encontrar la llave que abre la puerta del castillo. La puerta esta cerrada. Usa la llave para abrirla.|El dinerito te da vida y los fantasmas y las calaveras te la quitan.|Si quedas sin energia PIERDES. Si logras abrir la puerta GANAS.");
                        }
                        if (pag_man == 2) {
                            divide_texto("INSTRUCCIONES(2)|La cantidad de vida que te quita una calavera aumenta cada vez que las toques. El tiempo tambi\u00e9n juega en tu contra puesto que te va restando energ\u00eda lentamente.");
                        }
                        if (pag_man == 3) {
                            divide_texto("INSTRUCCIONES(3)|ELEMENTOS|PUERTA: El objetivo del juego. Llega a ella con la llave y habr\u00e1s ganado.|LLAVE: Cuando la tengas podras abrir la puerta.|PERGAMINO: Cuando lo tengas se activar\u00e1 la vista del MAPA.|FLECHAS: Indican que en esa direcci\u00f3n existe m\u00e1s tablero de juego.");
                        }
                        if (pag_man == 4) {
                            divide_texto("INSTRUCCIONES(4)|Si el MAPA est\u00e1 activado, PINCHA en \u00e9l y se mostrar\u00e1 un plano de la zona de juego. Las pantallas visitadas aparecen con los elementos. Las pantallas NO visitadas a\u00fan aparecen en negro. Los puntos de colores son los elementos que hay en ellas. El punto AZUL es nuestro personaje.");
                        }
                        if (pag_man == 5) {
                            divide_texto("INSTRUCCIONES(5)|TABLERO DE JUEGO|En la parte superior izquierda de la pantalla esta situada la barra de energia. En la parte superior derecha aparece un MAPA tachado. Cuando encuentres el pergamino se activar\u00e1 el mapa.");
                        }
                        if (pag_man == 6) {
                            divide_texto("INSTRUCCIONES(6)|RECORDS|S\u00f3lo se almacena un record por cada nivel.|El record se logra completando el nivel en el menor tiempo posible.|Un record NO es valido si no se ha visitado almenos la mitad de las pantallas del tablero.");
                        }

                        g.setColor(192, 255, 192);
                        g.drawString("ACEPTAR", (getWidth() - g.getFont().stringWidth("ACEPTAR")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
                        flushGraphics();
                        this.midlet.waitfor_manual = true;
                        while (this.midlet.waitfor_manual) {
                        }
                    }
                }
                if (opcmenu == 5) {
                    scores = true;
                    // opcmenu is cleared before drawing, so the pass after the wait falls back to
                    // the menu.
                    opcmenu = 0;
                    flushGraphics();
                    pinta_fondo(2);
                    g.setColor(255, 255, 255);
                    Pinta_records(8);
                    flushGraphics();
                    // Waits until a tap makes pulsa_tactil clear scores.
                    while (scores) {
                    }
                }
            }

            // Reached once row 6 is chosen.
            this.midlet.destroyApp(true);
        }

        /**
         * Input.
         */
        private void input() {
            // Each pressed direction becomes a target at the screen edge on that axis, level with
            // procesa's reference point on the other, and procesa steps straight toward it, so
            // keys move the character the same way a touch does.
            int keyStates = getKeyStates();
            if ((keyStates & LEFT_PRESSED) != 0) {
                procesa(0, currentY + 16);
            }
            if ((keyStates & RIGHT_PRESSED) != 0) {
                // Right moves only while x plus 5 is inside the width read by inicio.
                if (currentX + 5 < width) {
                    procesa(getWidth(), currentY + 16);
                }
            }
            if ((keyStates & UP_PRESSED) != 0) {
                procesa(currentX + 16, 0);
            }
            if ((keyStates & DOWN_PRESSED) != 0) {
                procesa(currentX + 16, getHeight());
            }
        }

        /**
         * Mueve fantasma
         */
        private void mueve_fantasma() {
            // Each frame the ghost takes a 5-pixel step in a random direction, then, with odds
            // that grow with the level, also edges 1 pixel toward the character on both axes.
            // Drawing 0..99 and needing more than 75 - 4 * nivel gives 28 chances in 100 at level
            // 1 and 56 at level 8. The result is clamped so the ghost stays on screen and at y 20
            // or lower on screen.
            int d = rand.nextInt(4) + 1;
            int x = sprfantasma.getX();
            int y = sprfantasma.getY();
            switch (d) {
                case 1:
                    y -= 5;
                    break;
                case 2:
                    y += 5;
                    break;
                case 3:
                    x += 5;
                    break;
                case 4:
                    x -= 5;
                    break;
            }
            d = rand.nextInt(100);
            if (d > 75 - (this.midlet.nivel * 4)) {
                // On an axis where the two are level, the ghost still moves one pixel in the
                // positive direction.
                if (currentX < x) {
                    x--;
                } else {
                    x++;
                }
                if (currentY < y) {
                    y--;
                } else {
                    y++;
                }
            }
            if (x < 0) {
                x = 0;
            }
            if (x > getWidth() - sprfantasma.getWidth()) {
                x = getWidth() - sprfantasma.getWidth();
            }
            if (y < 20) {
                y = 20;
            }
            if (y > getHeight() - sprfantasma.getHeight()) {
                y = getHeight() - sprfantasma.getHeight();
            }
            sprfantasma.setPosition(x, y);
        }

        /**
         * Shows a debug message over the background and blocks the calling thread, checking every
         * 100 ms, until a tap clears waitfor_debug.
         */
        private void drawDebug(String n) {
            pinta_fondo(2);
            g.setColor(255, 255, 255);
            divide_texto("DEPURACION ACTIVADA|----------------------|" + n);
            this.midlet.waitfor_debug = true;
            flushGraphics();
            do {
                try {
                    Thread.sleep(delay * 2);
                } catch (InterruptedException ie) {
                }
            } while (this.midlet.waitfor_debug);
        }

        /**
         * Draws the board as a grid with one cell per screen, each 1/(maxpx+1) of the screen wide
         * and 1/(maxpy+1) high, shifted half a cell so the grid is centered. Positions on a screen
         * shrink by the same factor into its cell: at width 240 on level 1, cells are 80 wide
         * starting at x = 40 and 120, and a wall at x = 110 lands (110+10)/3 = 40 pixels into its
         * cell. Visited screens are grey with their objects drawn; the rest are black.
         */
        private void drawMapa() {
            double factorx = this.midlet.maxpx + 1;
            double factory = this.midlet.maxpy + 1;
            int ancho = (int) (getWidth() / factorx);
            int alto = (int) ((getHeight()) / factory);
            int dx = ancho / 2;
            int dy = alto / 2;
            for (int i = 1; i <= this.midlet.maxpx; i++) {
                for (int j = 1; j <= this.midlet.maxpy; j++) {
                    if (p[i][j].visitado) {
                        g.setColor(128, 128, 128);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    g.fillRect((i - 1) * ancho + dx, (j - 1) * alto + dy, ancho, alto);
                    g.setColor(255, 255, 255);
                    g.drawRect((i - 1) * ancho + dx, (j - 1) * alto + dy, ancho, alto);
                    if (px == i && py == j) {
                        g.setColor(80, 80, 255);
                        // The character's marker shrinks as the level grows: 11 pixels at level 1,
                        // 4 at level 8.
                        g.fillRect((int) ((i - 1) * ancho + dx + (currentX + 10) / factorx), (int) ((j - 1) * alto + dy + (currentY + 20) / factory), 8 - this.midlet.nivel + 4, 8 - this.midlet.nivel + 4);
                    }
                    if (p[i][j].visitado) {
                        // muros
                        g.setColor(64, 255, 64);
                        for (int k = 0; k < p[i][j].n_m; k++) {
                            // Item markers measure (8 - nivel) / 2 + 2 pixels a side, from 5 at
                            // level 1 down to 2 at level 8.
                            g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].m[k].x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].m[k].y + 10) / factory), (8 - this.midlet.nivel) / 2 + 2, (8 - this.midlet.nivel) / 2 + 2);
                        }
                        // comida
                        g.setColor(255, 210, 80);
                        for (int k = 0; k < p[i][j].n_c; k++) {
                            if (p[i][j].c[k].visible) {
                                g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].c[k].x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].c[k].y + 10) / factory), (8 - this.midlet.nivel) / 2 + 2, (8 - this.midlet.nivel) / 2 + 2);
                            }
                        }
                        // venenos
                        g.setColor(0, 0, 0);
                        for (int k = 0; k < p[i][j].n_v; k++) {
                            if (p[i][j].v[k].visible) {
                                g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].v[k].x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].v[k].y + 10) / factory), (8 - this.midlet.nivel) / 2 + 2, (8 - this.midlet.nivel) / 2 + 2);
                            }
                        }
                        // fantasma
                        g.setColor(255, 255, 255);
                        if (p[i][j].fan.visible) {
                            g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].fan.x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].fan.y + 10) / factory), 8 - this.midlet.nivel + 3, 8 - this.midlet.nivel + 3);
                        }
                        // puerta
                        g.setColor(130, 80, 0);
                        if (p[i][j].puerta.visible) {
                            g.fillRect((int) ((i - 1) * ancho + dx + (p[i][j].puerta.x + 10) / factorx), (int) ((j - 1) * alto + dy + (p[i][j].puerta.y + 10) / factory), 8 - this.midlet.nivel + 3, 8 - this.midlet.nivel + 6);
                        }
                    }
                }
            }
        }

        /**
         * Draws the gameplay frame for the current screen in layers: neighbour arrows, walls,
         * coins, poisons, key, scroll, door, character, then the ghost after moving it, and
         * finally the top bar with energy, held key, map and sound icons. Sprite.paint draws
         * nothing for a hidden sprite, so objects that were collected or placed on other screens
         * do not show.
         */
        private void drawElementos() {
            // dibuja las flechas
            if (p[px][py].norte) {
                sprflechas.setPosition(getWidth() / 2 - 20, 0);
                sprflechas.setFrame(0);
                sprflechas.paint(g);
            }
            if (p[px][py].sur) {
                sprflechas.setPosition(getWidth() / 2 - 20, getHeight() - 40);
                sprflechas.setFrame(1);
                sprflechas.paint(g);
            }
            if (p[px][py].este) {
                sprflechas.setPosition(getWidth() - 40, getHeight() / 2 - 20);
                sprflechas.setFrame(2);
                sprflechas.paint(g);
            }
            if (p[px][py].oeste) {
                sprflechas.setPosition(0, getHeight() / 2 - 20);
                sprflechas.setFrame(3);
                sprflechas.paint(g);
            }
            // dibuja muros
            for (int i = 0; i < p[px][py].n_m; i++) {
                sprmuros[i].paint(g);
            }

            // dibuja comida
            for (int i = 0; i < p[px][py].n_c; i++) {
                sprcomida[i].paint(g);
            }
            // dibuja venenos
            if (delay_v == 4) {
                delay_v = 1;
                for (int i = 0; i < p[px][py].n_v; i++) {
                    sprveneno[i].nextFrame();
                }
            } else {
                delay_v++;
            }
            for (int i = 0; i < p[px][py].n_v; i++) {
                sprveneno[i].paint(g);
            }
            sprllave.nextFrame();
            sprllave.paint(g);
            sprpergamino.paint(g);
            sprpuerta.paint(g);
            // Collision tests move the character sprite, so it is put back at the current position
            // before painting.
            sprite.setPosition(currentX, currentY);
            sprite.paint(g);
            // fantasma
            mueve_fantasma();
            sprfantasma.nextFrame();
            sprfantasma.paint(g);
            // Bar width is ncomida * (width / 2) / 10000, so full energy fills half the screen:
            // 120 pixels at width 240, and 60 at an energy of 5000.
            g.fillRoundRect(5, 4, ncomida * (getWidth() / 2) / 10000, 6, 8, 8);
            if (tiene_llave) {
                sprtienellave.setPosition(getWidth() / 2 + 15, 0);
                sprtienellave.setVisible(true);
                sprtienellave.paint(g);
            }
            // mapa
            sprmapa.setPosition(getWidth() / 2 + 45, 0);
            if (tiene_mapa) {
                // Frame 1 is the crossed-out map, shown until the scroll is found.
                sprmapa.setFrame(0);
            } else {
                sprmapa.setFrame(1);
            }
            sprmapa.setVisible(true);
            sprmapa.paint(g);
            // musica
            sprmusica.setPosition(getWidth() - 30, -5);
            if (this.midlet.playmusica) {
                sprmusica.setFrame(0);
            } else {
                sprmusica.setFrame(1);
            }
            sprmusica.setVisible(true);
            sprmusica.paint(g);
        }

        /**
         * A record counts only if at least half the screens were visited, halved with integer
         * division: 2 of 4 at level 1, 4 of 9 at level 2.
         */
        private boolean valida_record() {
            int n = 0;
            for (int i = 1; i <= this.midlet.nivel + 1; i++) {
                for (int j = 1; j <= this.midlet.nivel + 1; j++) {
                    if (p[i][j].visitado) {
                        n++;
                    }
                }
            }
            if (n >= (this.midlet.nivel + 1) * (this.midlet.nivel + 1) / 2) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Draws one frame, choosing a single panel in priority order: instructions, win, loss,
         * exit question, map (only with the scroll held), else gameplay. The win panel blocks the
         * game thread until a tap, then runs name entry and saving when there is a record, and
         * ends the round.
         */
        private void drawScreen(Graphics g) {
            pinta_fondo(2);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(255, 255, 190);
            if (instrucciones) {
                divide_texto("INSTRUCCIONES|El objetivo del juego es encontrar la llave que abre la puerta del castillo. La puerta esta cerrada. Usa la llave para abrirla.|El dinerito te da vida y los fantasmas y las calaveras te la quitan.|Si quedas sin energia PIERDES. Si logras abrir la puerta GANAS.");
                g.drawString("ACEPTAR", (getWidth() - g.getFont().stringWidth("ACEPTAR")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
            } else if (victoria) {
                if (this.midlet.playmusica) {
                    PlayMusic(2);
                }
                g.drawImage(this.midlet.castillo, (getWidth() - this.midlet.castillo.getWidth()) / 2, (getHeight() - this.midlet.castillo.getHeight()) / 2 - 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("¡HAS GANADO!", (getWidth() - g.getFont().stringWidth("¡HAS GANADO!")) / 2, getHeight() - 70, Graphics.TOP | Graphics.LEFT);
                // tiempo
                hfin = new Date();
                fin = hfin.getTime();
                // Milliseconds divided by 10 give hundredths: 83456 ms becomes 8345 and shows as
                // 83.45 seconds.
                tiempo = (fin - ini) / 10;
                // The stored time text is parsed for this comparison, so a saved entry must stay
                // numeric.
                if (tiempo / 100.0f < Double.valueOf(this.midlet.record[this.midlet.nivel].tiempo) && valida_record()) {
                    hayrecord = true;
                }
                if (hayrecord) {
                    g.setColor(255, 200, 200);
                    g.drawString("¡NUEVO RECORD!", (getWidth() - g.getFont().stringWidth("¡NUEVO RECORD!")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Nivel " + this.midlet.nivel + ": " + tiempo / 100.0f, (getWidth() - g.getFont().stringWidth("Nivel " + this.midlet.nivel + ": " + tiempo / 100.0f)) / 2, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                }
                flushGraphics();
                // Waits for the tap that clears victoria; the music change and name entry wait
                // until then.
                while (victoria) {
                } // espera aceptar
                if (this.midlet.playmusica) {
                    PlayMusic(1);
                }
                // graba_fichero must follow Nombre so that st_nombre holds the chosen name.
                if (hayrecord) {
                    input_nombre = true;
                    st_nombre = Nombre();
                    graba_fichero();
                    input_nombre = false;
                    hayrecord = false;
                }
                // Ends the round loop in run; the menu comes next.
                this.stop();
            } else if (derrota) {
                // salir lets a tap on SALIR end the round without the exit question and mutes
                // further hit sounds; the loop keeps running behind the skull panel.
                salir = true;
                g.drawImage(this.midlet.calavera, (getWidth() - this.midlet.calavera.getWidth()) / 2, 25, Graphics.TOP | Graphics.LEFT);
                g.drawString("¡HAS PERDIDO!", (getWidth() - g.getFont().stringWidth("¡HAS PERDIDO!")) / 2, getHeight() - 50, Graphics.TOP | Graphics.LEFT);
            } else if (aviso) {
                g.drawString("¿SALIR REALMENTE?", (getWidth() - g.getFont().stringWidth("¿SALIR REALMENTE?")) / 2, getHeight() / 2 + 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("SI         NO", (getWidth() - g.getFont().stringWidth("SI         NO")) / 2, getHeight() / 2 + 70, Graphics.TOP | Graphics.LEFT);
            } else if (ver_mapa && tiene_mapa) {
                drawMapa();
            } else {
                drawElementos();
            }
            // acabar de dibujar
            if (!instrucciones && !aviso) {
                g.setColor(255, 255, 255);
                g.drawString("SALIR", getWidth() - 50, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
                if (this.midlet.depura) {
                    g.drawString("" + px + ":" + py, getWidth() - 50, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawString(this.midlet.st, getWidth() - 100, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            flushGraphics();
        }

        /**
         * Copies the current screen's stored objects onto the shared sprites; it must run after
         * every change of px or py, before any collision test or drawing.
         */
        private void cambia_pantalla() {
            asigna_muros_sprite(px, py);
            asigna_comida_sprite(px, py);
            asigna_veneno_sprite(px, py);
            sprfantasma.setVisible(p[px][py].fan.visible);
            sprfantasma.setPosition(p[px][py].fan.x, p[px][py].fan.y);
            sprllave.setVisible(p[px][py].llave.visible);
            sprllave.setPosition(p[px][py].llave.x, p[px][py].llave.y);
            sprpuerta.setVisible(p[px][py].puerta.visible);
            sprpuerta.setPosition(p[px][py].puerta.x, p[px][py].puerta.y);
            sprpergamino.setVisible(p[px][py].pergamino.visible);
            sprpergamino.setPosition(p[px][py].pergamino.x, p[px][py].pergamino.y);
        }

        /**
         * Moves to a neighbouring screen when the character reaches an edge: within 5 pixels of
         * the left or top, or past width - 30 or height - 30. Only one crossing happens per call,
         * checked west, north, east, south, and the character re-enters on the opposite side just
         * inside the threshold, so the next call does not send it back. At width 240, x = 3 on
         * screen (2, 1) moves it to (1, 1) with x = 210.
         */
        private void mira_si_cambia_pantalla() {
            boolean cambio = false;
            // The ghost's position is saved first, so returning to this screen finds it where it
            // was left.
            p[px][py].fan.x = sprfantasma.getX();
            p[px][py].fan.y = sprfantasma.getY();
            if (currentX < 5 && px > 1) {
                px--;
                cambio = true;
                currentX = getWidth() - 30;
            }
            if (currentY < 5 && !cambio && py > 1) {
                py--;
                cambio = true;
                currentY = getHeight() - 30;
            }
            if (currentX > getWidth() - 30 && !cambio && px < this.midlet.maxpx) {
                px++;
                cambio = true;
                currentX = 5;
            }
            if (currentY > getHeight() - 30 && !cambio && py < this.midlet.maxpy) {
                py++;
                cambio = true;
                currentY = 5;
            }
            if (cambio) {
                cambia_pantalla();
                p[px][py].visitado = true;
            }
        }

        /**
         * True when (currentX, currentY) leaves the character's lower body clear of every wall
         * rectangle on the current screen.
         */
        public boolean ok(int currentX, int currentY) {
            if (choca_capa_muro(currentX, currentY,false)) {
                return false;
            }
            return true;
        }

        /**
         * Steps the character one paso toward the target (x, y), aiming with the point 16 pixels
         * in from its top-left. It first snaps any axis already within paso of the target, then
         * tries the four diagonals and then left, up, right and down, taking the first move whose
         * destination clears the walls; a blocked diagonal therefore falls back to sliding along
         * one axis.
         */
        public void procesa(int x, int y) {
            boolean movido = false;
            // With paso 4, currentX 100 and target x 119, |100 - 119 + 16| = 3 < 4, so currentX
            // becomes 103 and the reference point sits exactly on the target, which stops the
            // strict tests below on that axis.
            if (Math.abs(currentX - x + 16) < paso) {
                currentX = x - 16;
            }
            if (Math.abs(currentY - y + 16) < paso) {
                currentY = y - 16;
            }
            int x1 = currentX;
            int y1 = currentY;
            int d = ult_dir;
            if (x < currentX + 16 && y < currentY + 16 && !movido) {
                if (ok(currentX - paso, currentY - paso)) {
                    movido = true;
                    currentX -= paso;
                    currentY -= paso;
                    // Frames 6..8 are the left walk: each step advances the frame, and after 8 or
                    // on a new facing the walk restarts at 6. Right uses 9..11, up 0..2 and down
                    // 3..5; diagonals use the left or right set.
                    if (ult_dir == 4 && sprite.getFrame() != 8) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 4;
                        sprite.setFrame(6);
                    }
                }
            }
            if (x < currentX + 16 && y > currentY + 16 && !movido) {
                if (ok(currentX - paso, currentY + paso)) {
                    movido = true;
                    currentX -= paso;
                    currentY += paso;
                    if (ult_dir == 4 && sprite.getFrame() != 8) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 4;
                        sprite.setFrame(6);
                    }
                }
            }
            if (x > currentX + 16 && y < currentY + 16 && !movido) {
                if (ok(currentX + paso, currentY - paso)) {
                    movido = true;
                    currentX += paso;
                    currentY -= paso;
                    if (ult_dir == 3 && sprite.getFrame() != 11) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 3;
                        sprite.setFrame(9);
                    }
                }
            }
            if (x > currentX + 16 && y > currentY + 16 && !movido) {
                if (ok(currentX + paso, currentY + paso)) {
                    movido = true;
                    currentX += paso;
                    currentY += paso;
                    if (ult_dir == 3 && sprite.getFrame() != 11) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 3;
                        sprite.setFrame(9);
                    }
                }
            }
            if (x < currentX + 16 && !movido) {
                if (ok(currentX - paso, currentY)) {
                    movido = true;
                    currentX -= paso;
                    if (ult_dir == 4 && sprite.getFrame() != 8) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 4;
                        sprite.setFrame(6);
                    }
                }
            }
            if (y < currentY + 16 && !movido) {
                if (ok(currentX, currentY - paso)) {
                    movido = true;
                    currentY -= paso;
                    if (ult_dir == 1 && sprite.getFrame() != 2) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 1;
                        sprite.setFrame(0);
                    }
                }
            }
            if (x > currentX + 16 && !movido) {
                if (ok(currentX + paso, currentY)) {
                    movido = true;
                    currentX += paso;
                    if (ult_dir == 3 && sprite.getFrame() != 11) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 3;
                        sprite.setFrame(9);
                    }
                }
            }
            if (y > currentY + 16 && !movido) {
                if (ok(currentX, currentY + paso)) {
                    movido = true;
                    currentY += paso;
                    if (ult_dir == 2 && sprite.getFrame() != 5) {
                        sprite.nextFrame();
                    } else {
                        ult_dir = 2;
                        sprite.setFrame(3);
                    }
                }
            }
            this.midlet.st = ""; 
            // If the character still touches a wall, the position saved after the snap and the
            // facing from before the step are restored.
            if (choca_capa_muro(currentX, currentY,false)){
                currentX = x1;
                currentY = y1;
                ult_dir = d;
            }
            // Edge crossing is checked after every step, including key steps from input.
            mira_si_cambia_pantalla();
        }

        /**
         * pressPointer(int x, int y).
         *
         * @param x States the x coordinate relative to the game area, where the
         * pointer was pressed.
         * @param y States the y coordinate relative to the game area, where the
         * pointer was pressed.
         */
        public void pressPointer(int x, int y) {
            pulsa_tactil(x, y);
        }

        public void pointerPressed(int x, int y) {
            pulsa_tactil(x, y);
        }

        /**
         * Tap handler shared by pressPointer and pointerPressed. It records the touch for procesa,
         * interprets the tap for the current mode, and only then releases whichever wait loop is
         * active, so the waiting thread goes on with the tap's result.
         */
        public void pulsa_tactil(int x, int y) {
            tactil_pulsado = true;
            tactil_x = x;
            tactil_y = y;
            // Each tap is first read as a menu row of 0.12 times the height, matching menu's main
            // layout: on a 320-pixel screen rows are 38.4 high, so y = 100 gives row 2, the level
            // option. The modes below reset it to 0 where a tap is not a menu choice.
            opcmenu = (int) (y / (getHeight() * 0.12));
            if (manual) {
                // While the manual is open, a tap only turns the page.
                opcmenu = 0;
                pag_man++;
                if (pag_man == 7) {
                    manual = false;
                }
            }
            // Name entry: the width is cut into tenths, and columns 1..8 hold letters. A tap above
            // half the height moves that letter forward and one below it moves it back; a tap in
            // the bottom 40 pixels accepts, ending Nombre's loop.
            if (input_nombre) {
                int anc;
                anc = getWidth() / 10;
                if (y > getHeight() - 40) {
                    input_nombre = false;
                } else {
                    int n = x / anc;
                    // solo hay letras en las columnas 1..tope-1
                    if (n >= 1 && n < this.midlet.tope) {
                        if (y < getHeight() / 2) {
                            this.midlet.sprletras[n].nextFrame();
                        } else {
                            this.midlet.sprletras[n].prevFrame();
                        }
                    }
                }
            }
            if (victoria) {
                victoria = false;
            }
            // A tap closes the records list, and run's wait then returns to the menu.
            if (scores) {
                opcmenu = 0;
                scores = false;
            }
            // During a round a tap is never a menu choice; it closes the instructions or the map,
            // or answers the exit question.
            if (isPlay) {
                opcmenu = 0;
                if (instrucciones) {
                    instrucciones = false;
                }
                if (aviso) {
                    // The right half answers NO and the left half YES, matching the SI and NO
                    // words drawn left and right.
                    if (x > getWidth() / 2) {
                        aviso = false;
                    } else {
                        stop();
                    }
                }
                if (ver_mapa) {
                    ver_mapa = false;
                }
            }
            if (this.midlet.waitfor_menu) {
                this.midlet.waitfor_menu = false;
            }
            if (this.midlet.waitfor_manual) {
                this.midlet.waitfor_manual = false;
            }
            if (this.midlet.waitfor_debug) {
                this.midlet.waitfor_debug = false;
            }
        }

        /**
         * dragPointer(int x, int y).
         *
         * @param x States the x coordinate relative to the game area, where the
         * pointer was dragged.
         * @param y States the y coordinate relative to the game area, where the
         * pointer was dragged.
         */
        public void dragPointer(int x, int y) {
            tactil_pulsado = true;
            tactil_x = x;
            tactil_y = y;
        }

        public void pointerDragged(int x, int y) {
            tactil_pulsado = true;
            tactil_x = x;
            tactil_y = y;
        }

        /**
         * releasePointer(int x, int y).
         *
         * @param x States the x coordinate relative to the game area, where the
         * pointer was released.
         * @param y States the y coordinate relative to the game area, where the
         * pointer was released.
         */
        public void releasePointer(int x, int y) {
            suelta_tactil(x, y);
        }

        public void pointerReleased(int x, int y) {
            suelta_tactil(x, y);
        }

        /**
         * Release handler: stops movement and, during a round, sets a standing frame and checks
         * the top-bar icons and the SALIR corner. These act on release, while most other taps act
         * on press.
         */
        public void suelta_tactil(int x, int y) {
            tactil_pulsado = false;
            tactil_x = x;
            tactil_y = y;
            if (isPlay) {
                // Frame 1 is the middle of the up walk and 4 the middle of the down walk, so the
                // character stands facing up, or down after any other facing.
                if (ult_dir == 1) {
                    sprite.setFrame(1);
                } else {
                    sprite.setFrame(4);
                }
                // The map tap only raises ver_mapa; drawScreen shows the map only once the scroll
                // is held, and the next press closes it.
                if (x > sprmapa.getX() && x < sprmapa.getX() + sprmapa.getWidth() && y > sprmapa.getY() && y < sprmapa.getY() + sprmapa.getHeight()) {
                    ver_mapa = true;
                }
                if (x > sprmusica.getX() && x < sprmusica.getX() + sprmusica.getWidth() && y > sprmusica.getY() && y < sprmusica.getY() + sprmusica.getHeight()) {
                    this.midlet.playmusica = !this.midlet.playmusica;
                    if (this.midlet.playmusica) {
                        Tmenu[3] = "Sonido ON";
                    } else {
                        Tmenu[3] = "Sonido OFF";
                    }
                    PlayMusic(1);
                }
                // SALIR corner: the last 60 pixels across and the bottom 20 down. After a loss it
                // ends the round at once; otherwise it opens the exit question.
                if (x > getWidth() - 60 && y > getHeight() - 20) {
                    if (salir) {
                        stop();
                    } else {
                        aviso = true;
                    }
                }
            }
        }

        /**
         * Draws a titled list of n rows. c == 1 is the main menu: rows 12 percent of the height,
         * boxes 70 percent wide from a 15 percent margin. c == 2 is the records list, with 10
         * percent rows, 90 percent width and a 5 percent margin. Row i starts at i row heights,
         * leaving row 0 as the title band, and pulsa_tactil depends on the 12 percent rows.
         */
        private void menu(Graphics g, int n, String[] Tmenu, int c) {
            double alto_fila, margen, ancho_caja;
            if (c == 1) {
                alto_fila = 0.12;
            } else {
                alto_fila = 0.1;
            }
            if (c == 1) {
                margen = 0.15;
            } else {
                margen = 0.05;
            }
            if (c == 1) {
                ancho_caja = 0.7;
            } else {
                ancho_caja = 0.9;
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            int pancho = getWidth(), palto = getHeight();
            int tancho;
            if (c == 1) {
                g.setColor(128, 128, 255);
            }
            if (c == 2) {
                g.setColor(128, 255, 255);
            }
            g.fillRect(0, 0, pancho, palto);
            pinta_fondo(2);
            g.setColor(255, 255, 0);
            tancho = g.getFont().stringWidth(Tmenu[0]);
            g.drawString(Tmenu[0], (pancho - tancho) / 2, (int) (palto * 0.04), Graphics.TOP | Graphics.LEFT);
            for (int i = 1; i <= n; i++) {
                if (c == 1) {
                    g.setColor(92, 92, 148);
                }
                if (c == 2) {
                    g.setColor(128, 128, 200);
                }
                // Boxes are 3 pixels shorter than a row, leaving a gap between them; text sits 7
                // pixels below each box's top.
                g.fillRoundRect((int) (pancho * margen), (int) (palto * alto_fila * i), (int) (pancho * ancho_caja), (int) (palto * alto_fila - 3.0), 10, 10);
                g.setColor(0, 0, 0);
                g.drawRoundRect((int) (pancho * margen), (int) (palto * alto_fila * i), (int) (pancho * ancho_caja) - 1, (int) (palto * alto_fila - 3.0) - 1, 10, 10);
                tancho = g.getFont().stringWidth(Tmenu[i]);
                g.setColor(255, 255, 255);
                g.drawString(Tmenu[i], (pancho - tancho) / 2, ((int) (palto * alto_fila * i)) + 7, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(255, 255, 0);
            g.drawString("by Umbragames", getWidth() - g.getFont().stringWidth("by Umbragames"), getHeight() - 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("Juego TACTIL", 0, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
            flushGraphics();
        }

        /* play 1=musica de fondo 2=victoria 3=golpe */
        public void PlayMusic(int i) {
            // The players are made in turn, so without the last one the game goes on silent.
            if (this.midlet.player_golpe == null) {
                return;
            }
            // With sound on, 1 starts the background loop, 2 swaps it for the win jingle and 3
            // plays the hit sound; with sound off, any call stops the background.
            if (this.midlet.playmusica) {
                try {
                    if (i == 1) {
                        this.midlet.player.start();
                    }
                    if (i == 2) {
                        this.midlet.player.stop();
                        this.midlet.player_win.start();
                    }
                    if (i == 3) {
                        this.midlet.player_golpe.start();
                    }
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    this.midlet.player.stop();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Creates the three MIDI players. A failure to load or create one is kept as text in
         * midlet.st, which the debug view prints, and leaves the game silent.
         */
        public void musica() {
            try {   // Creamos los reproductores MIDI
                try {
                    InputStream is = getClass().getResourceAsStream("/1_CRAZY.MID");
                    this.midlet.player = Manager.createPlayer(is, "audio/midi");
                    InputStream is2 = getClass().getResourceAsStream("/win4.mid");
                    this.midlet.player_win = Manager.createPlayer(is2, "audio/midi");
                    InputStream is3 = getClass().getResourceAsStream("/veneno4.mid");
                    this.midlet.player_golpe = Manager.createPlayer(is3, "audio/midi");
                } catch (IOException ex) {
                    this.midlet.st = ex.getMessage();
                } catch (MediaException ex) {
                    this.midlet.st = ex.getMessage();
                }
                // Without the last player one failed, as PlayMusic also checks.
                if (this.midlet.player_golpe == null) {
                    return;
                }
                // Configuramos el numero de repeticiones de la musica de fondo
                this.midlet.player.setLoopCount(5);
                // Reproducimos la musica de fondo.
                if (this.midlet.playmusica) {
                    this.midlet.player.start();
                }
            } catch (MediaException e) {
            }
        }

        public void divide_texto(String texto) {
            boolean lf = false;
            String linea = "";
            int ini_linea = 0, fin_linea = ini_linea, l, corte;
            l = 1;
            // On a 320-pixel screen l runs 1..15, so at most 15 lines fit.
            while (fin_linea < texto.length() && l < getHeight() / 20) {
                linea = "";
                lf = false;
                while (fin_linea < texto.length() && !lf && g.getFont().stringWidth(linea) + 15 < getWidth()) {
                    fin_linea++;
                    linea = texto.substring(ini_linea, fin_linea);
                    // For "AB|CD" the line grows to "AB", the next character is '|', and the break
                    // is forced; "AB" is drawn and the next line starts after the '|', at "CD".
                    if (fin_linea + 1 < texto.length()) {
                        if (texto.substring(fin_linea, fin_linea + 1).startsWith("|")) {
                            lf = true;
                        }
                    }
                }
                corte = fin_linea - 1;
                if (!lf) {
                    // Backs corte up to a space; reaching ini_linea means none was found.
                    while (!texto.substring(corte, corte + 1).startsWith(" ") && corte > ini_linea) {
                        corte--;
                    }
                }
                if (fin_linea < texto.length()) {
                    if (corte == ini_linea) {
                        corte = fin_linea;
                    } else {
                        // The line ends just after the space, which stays at its end, and the next
                        // line starts after it.
                        fin_linea = corte + 1;
                        linea = texto.substring(ini_linea, fin_linea);
                    }
                }
                g.drawString(linea, (getWidth() - g.getFont().stringWidth(linea)) / 2, l * 20, Graphics.TOP | Graphics.LEFT);
                ini_linea = fin_linea;
                if (lf) {
                    ini_linea++;
                }
                l++;
            }
        }

        /**
         * Builds the records list, one line per level 1..n with name and seconds, and draws it
         * with menu's records layout; Tscores has room for eight levels.
         */
        private void Pinta_records(int n) {
            String[] Tscores;
            Tscores = new String[9];
            Tscores[0] = "TOP RECORDS";
            for (int i = 1; i <= n; i++) {
                Tscores[i] = "Nivel " + i + ": " + this.midlet.record[i].nombre + "  " + this.midlet.record[i].tiempo;
            }
            menu(g, 8, Tscores, 2);
        }

        /**
         * Loads the records from the store named darkman, creating it if absent. Entries are first
         * set to defaults, and if the store has a record, record 1 replaces the default string.
         * The string is then cut into eight name:time entries at ';' and ':', so "ABCDEFGH:83.45;"
         * gives name ABCDEFGH and time 83.45.
         */
        public void lee_fichero() {
            int i, j;
            myStore = null;
            try {
                myStore = RecordStore.openRecordStore("darkman", true);
                int nreg = myStore.getNumRecords();
                // The default holds nine entries, but only the first eight are read.
                this.midlet.Trecord = "AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;AAAAAAAA:999.00;";
                for (i = 1; i <= 8; i++) {
                    this.midlet.record[i].nombre = "AAAAAAAA";
                    this.midlet.record[i].tiempo = "999.00";
                }
                if (nreg > 0) {
                    this.midlet.Trecord = new String(myStore.getRecord(1));
                }
                for (i = 1; i <= 8; i++) {
                    j = this.midlet.Trecord.indexOf(";");
                    String aux = this.midlet.Trecord.substring(0, j);
                    this.midlet.Trecord = this.midlet.Trecord.substring(j + 1);
                    j = aux.indexOf(":");
                    this.midlet.record[i].nombre = aux.substring(0, j);
                    this.midlet.record[i].tiempo = aux.substring(j + 1);
                }
                myStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }

            try {
                // A second close is attempted whatever happened above; its error text goes to
                // st_err.
                myStore.closeRecordStore();
            } catch (RecordStoreException frse) {
                this.midlet.st_err = frse.getMessage();
                // failed
            }
        }

        /**
         * Stores the current level's new time and name, rebuilds the eight-entry string and writes
         * it as record 1: added when the store is empty, since a fresh store's first record gets
         * ID 1, and overwritten otherwise.
         */
        public void graba_fichero() {
            int i;
            myStore = null;
            try {
                myStore = RecordStore.openRecordStore("darkman", true);
                int nreg = myStore.getNumRecords();
                // The time text is the seconds as a float, so 8345 hundredths gives 83.45, which
                // lee_fichero and drawScreen read back.
                this.midlet.record[this.midlet.nivel].tiempo = "" + tiempo / 100.0f;
                this.midlet.record[this.midlet.nivel].nombre = st_nombre;
                this.midlet.Trecord = "";
                for (i = 1; i <= 8; i++) {
                    this.midlet.Trecord += this.midlet.record[i].nombre + ":" + this.midlet.record[i].tiempo + ";";
                }
                byte[] bytes = this.midlet.Trecord.getBytes();
                if (nreg == 0) {
                    myStore.addRecord(bytes, 0, bytes.length);
                } else {
                    myStore.setRecord(1, bytes, 0, bytes.length);
                }
                myStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                this.midlet.st_err = ex.getMessage();
            }
            try {
                myStore.closeRecordStore();
            } catch (RecordStoreException frse) {
                this.midlet.st_err += "\n" + frse.getMessage();
                // failed
            }
        }

        /**
         * Tiles background 2 or 3 across the screen at 100-pixel steps from the top-left; any
         * other value draws nothing.
         */
        private void pinta_fondo(int nf) {
            for (int j = 0; j < getHeight(); j += 100) {
                for (int i = 0; i < getWidth(); i += 100) {
                    if (nf == 2) {
                        g.drawImage(this.midlet.fondo2, i, j, Graphics.TOP | Graphics.LEFT);
                    }
                    if (nf == 3) {
                        g.drawImage(this.midlet.fondo3, i, j, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        /**
         * Runs the name entry screen on the game thread. It builds a letter sprite and two arrow
         * sprites for each of the eight columns, redraws every 100 ms while pulsa_tactil changes
         * letters, and returns once a tap on the bottom strip clears input_nombre. Each letter's
         * frame indexes the alphabet string, so frame 0 is A, frame 3 is D and frame 26 is '.'.
         */
        private String Nombre() {
            String l = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.", name = "";
            int anc, alt;
            anc = getWidth() / 10;
            alt = getHeight() / 8;
            try {
                Image letras = Image.createImage("/letras_azul2.png");
                Image up = Image.createImage("/up.png");
                Image down = Image.createImage("/down.png");
                for (int i = 1; i < this.midlet.tope; i++) {
                    this.midlet.sprletras[i] = new Sprite(letras, 24, 33);
                    this.midlet.sprup[i] = new Sprite(up, 24, 40);
                    this.midlet.sprdown[i] = new Sprite(down, 24, 40);
                    this.midlet.sprletras[i].setFrame(0);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            input_nombre = true;
            do {
                pinta_fondo(3);
                g.setColor(255, 255, 255);
                g.drawString("INTRODUCE TU NOMBRE", (getWidth() - g.getFont().stringWidth("INTRODUCE TU NOMBRE")) / 2, 20, Graphics.TOP | Graphics.LEFT);
                for (int i = 1; i < this.midlet.tope; i++) {
                    // Column i sits at i tenths of the width. The arrow, letter and arrow sit at
                    // two, three and four eighths of the height, so on a 320-pixel screen the down
                    // arrow starts at y = 160, in the half that pulsa_tactil maps to the previous
                    // letter.
                    this.midlet.sprup[i].setPosition(i * anc, 2 * alt);
                    this.midlet.sprletras[i].setPosition(i * anc, 3 * alt);
                    this.midlet.sprdown[i].setPosition(i * anc, 4 * alt);
                    this.midlet.sprletras[i].paint(g);
                    this.midlet.sprup[i].paint(g);
                    this.midlet.sprdown[i].paint(g);
                }
                g.drawString("ACEPTAR", (getWidth() - g.getFont().stringWidth("ACEPTAR")) / 2, getHeight() - 40, Graphics.TOP | Graphics.LEFT);
                flushGraphics();
                try {
                    Thread.sleep(delay * 2);
                } catch (InterruptedException ie) {
                }
            } while (input_nombre);
            // The name is built after the loop from each column's final frame.
            for (int i = 1; i < this.midlet.tope; i++) {
                name += l.substring(this.midlet.sprletras[i].getFrame(), this.midlet.sprletras[i].getFrame() + 1);
            }
            return name;
        }
    }
}

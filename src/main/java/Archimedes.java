/*
 * Shows the Archimedes-spiral seed arrangement either as an applet or in a window, and measures
 * how evenly the seeds are spaced. Seed i is placed at radius a*i and angle i*delta degrees. A
 * worker thread builds the points one at a time while the Swing panel repaints the seeds placed so
 * far. The controls set N and delta, and the mouse pans and zooms the view. The fields N, delta,
 * nn, xx and yy are shared between the worker thread and painting, and the controls are disabled
 * while a run is in progress.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/***********************************************************************/

// 
// Archimedes spiral with its trajectory and nearest-neighbour distances
//
/***********************************************************************/

public class Archimedes extends JApplet implements Runnable {

   static String version = "[Ver 1.0]"; 

   //   mode 0: application, 1: applet
   static int appletMode = 1;

   Thread th;
   /**
    * Sets the length of the coordinate arrays, so N must not exceed it when runC fills them.
    */
   int NMAX = 2000;     // Max. number of seeds
   int N    = 100;      // N = Number of seeds
   int v    = 10;       // Adding Speed
   int M    = 0;        // Method

   double a     = 2.0;   // Radial step for Archimedes
   double delta = 113;   // Relative angle for Archimedes
   double dave  = 0;
   double dstd  = 0;     // Deviation from average value

   /**
    * Refers to the instance itself; it is used as the Runnable for each new worker thread and as
    * the parent of input dialogs.
    */
   Archimedes pf  = this;

   // 最上部
   JPanel        topPanel = new JPanel();
   JLabel        labN     = new JLabel("種 の 数", SwingConstants.CENTER);
   Object[]      itemN    = {"10", "20", "30", "50", "100", "150", "200",
                             "300", "400", "500", "1000", "2000"};
   JComboBox<Object> cbN  = new JComboBox<Object>(itemN);

   JLabel    labV  = new JLabel("計算スピード", SwingConstants.CENTER);
   /**
    * Controls the pause per seed: runC sleeps 999/v milliseconds, so 1000 gives no pause and 10
    * gives about 99 ms.
    */
   JSlider   slV   = new JSlider(JSlider.HORIZONTAL, 0, 1000, v); 

   JLabel     labM   = new JLabel("角度増分", SwingConstants.CENTER);
   JComboBox<Object> cbM  = new JComboBox<Object>();
   JCheckBox  chk1   = new JCheckBox("らせん軌跡表示", true);


   JButton   btn1  = new JButton("計算 ＆ 表示");

   // メイン領域
   JPanel drawPanel;    // Main Display Area (DAA)
   /**
    * The paint override refreshes these fields on every repaint, and paint1 reads them, so their
    * values are only current during painting.
    */
   int  w1, h1, dx, dy, xc, yc;  // w1,h1:DAA's Size;
                                 // dx,dy:Interval; xc,yc:s's center in DAA

   int     demoF = 0;
   int     imin  = -1;
   double  sf    = 1.0;   // Scaling factor
   int     ddx   = 0;     // Shifts in DAA
   int     ddy   = 0;     // 
   int     xpos  = 0;     // Cursor 
   int     ypos  = 0;     // position

   // 
   // Computed points
   //
   int    nn  = 0;
   double xx[] = new double[NMAX];  // x
   double yy[] = new double[NMAX];  // y

   double rr[] = new double[NMAX];  // distance r

   Border border1, border2;     // For drawPanel

   //
   // Formatter for %3.3f
   DecimalFormat df3 = new DecimalFormat("0.000");

   // Initialize at the detection of the main()
   public static void main(String args[]) {
       appletMode = 0;
       JFrame frame =
           new JFrame("Archimedes: アルキメデス螺旋を描く " +version); 
       // The one-argument constructor calls init itself, because in a frame no browser calls init.
       frame.getContentPane().add(new Archimedes("Win")); 
       frame.setSize(600,500) ;
       frame.setVisible(true);
       frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   }

   // Initialize at the detection of Applet (run in Browser)
   public Archimedes()  {
   }
   public Archimedes(String str) {
       this.init();
   }

   public void init() {
       Container c = this.getContentPane();
       c.setLayout(new BorderLayout()); 

       border1 = BorderFactory.createLineBorder(Color.green, 1);
       border2 = BorderFactory.createLineBorder(Color.orange, 2);

       // 最上部
       topPanel.setLayout(new GridLayout(2,4));   // 2行4列
       topPanel.add(labN);    setBF1(labN);
       topPanel.add(labV);    setBF1(labV);
       topPanel.add(labM);    setBF1(labM);
       topPanel.add(chk1);

       topPanel.add(cbN);     cbN.setMaximumRowCount(15);
       cbN.setSelectedItem(""+N);
       slV.setMajorTickSpacing(500);
       slV.setMinorTickSpacing(100);
       slV.setPaintLabels(true);
       slV.setPaintTicks(true);
       topPanel.add(slV);

       
       cbM.addItem("黄金角(137.507\uff65\uff65\uff65°)");
       cbM.addItem("任意増分角入力");
       for (int i=1; i<360 ; i++) {
	   if ( i < 10) {
	   cbM.addItem("  "+i+" °");
	   } else if ( i < 100) {
	   cbM.addItem(" "+i+" °");
	   } else {
	                cbM.addItem(""+i+" °");
	   }
       }
       topPanel.add(cbM);     
       cbM.setMaximumRowCount(20);
       // The first two entries are the golden angle and manual input, so the entry for k degrees
       // sits at index k+1; 113° is index 114.
       cbM.setSelectedIndex((int)delta+1);
       topPanel.add(btn1); 
       c.add(topPanel, BorderLayout.NORTH);
       topPanel.setBorder(border1);     

       // メイン領域
       drawPanel = new JPanel() {
             // The layout geometry is taken from the current panel size before drawing, so
             // resizing the window rescales the plot.
             public void paint(Graphics g) {  
                 super.paint(g);
                 w1 =  this.getWidth();
                 h1 =  this.getHeight();
                 xc = w1 / 2;
                 dx = w1 / 20;
                 yc = h1/2;
                 dy = h1/20;
                 paint1(g);
	     }
       };

       c.add(drawPanel);     
       drawPanel.setBorder(border2);     

       //====================================================
       // ActionListener : JButton, JCheckBox 
       //====================================================
       ActionListener EL = new ActionListener() {
		 public void actionPerformed(ActionEvent e) {
		     if (e.getSource() == btn1) {
                         // Each click starts a fresh run on a new thread; run disables the button,
                         // so only one click-started run can be active at a time.
                         th = new Thread(pf);      // pf : This Applet Class
                         th.start();
		     }
		     repaint();
		 }
	     };
       btn1.addActionListener(EL); 
       chk1.addActionListener(EL);
      
       //====================================================
       // ItemListener : JComboBox
       //====================================================
       ItemListener IL = new ItemListener() {
		 public void itemStateChanged(ItemEvent e) {
		     if (e.getStateChange()==ItemEvent.DESELECTED) return;
		     Object source = e.getSource();

		     // Changing the seed count sets nn to 0, which leaves the plot empty until the next
		     // computation.
		     if (source == cbN) {
			getN();
		            nn = 0;
		     }
		     if (source == cbM) {
			 getM();
		     }
		     repaint();
		 }
	     };
       cbN.addItemListener(IL);
       cbM.addItemListener(IL);

       //====================================================
       //  Mouse
       //====================================================
       drawPanel.addMouseListener( new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    double sf0;
		    int  xp, yp;
		
		    if ( e.getButton() == 2 ) {        // Middle Button
			sf = 1.0; ddy = 0; ddx = 0;    // Initilize Scaling factor 
			// With N above NMAX, the reset scale is shrunk in the same ratio that runC applies.
			if (N > NMAX) sf = ((double)NMAX) / N;  //Keep decomposition
		    } else {
			xp   = e.getX();   // xp and yp are cursor position
			yp   = e.getY();   // xc,yc are the center here.
			
			sf0  = sf;	
		        if ( e.getButton() == 1 ) {    // Left Button
			    sf = sf * 1.1;
		        } else {                       // Right Button
			    sf = sf / 1.1;
		        } 
		            
			// Keeps the model point under the cursor fixed while zooming: with xc=300, ddx=0,
			// xp=400 and sf going from 1 to 1.1, ddx becomes (int)(400-110)-300 = -10, and the
			// point still maps to 300-10+110 = 400.
			ddx = (int)(xp - ((xp-xc-ddx)*sf/sf0)) - xc;
			ddy = (int)(yp - ((yp-yc-ddy)*sf/sf0)) - yc;
		    }
		    repaint();
                }

	        public void mousePressed(MouseEvent e) {
		    // A press records the cursor position, and each drag then shifts the view by the
		    // distance moved since the previous event.
		    moveP(0, e);	
	        }
	        public void mouseReleased(MouseEvent e) {
		    moveP(2, e);	
	        }
	     } // MouseAdapter
       );

       drawPanel.addMouseMotionListener( new MouseMotionAdapter() {
	        public void mouseMoved(MouseEvent e)  {
		} 
	        public void mouseDragged(MouseEvent e) {
		    moveP(1, e);	
                } 
            }
       );

       cbN.setToolTipText("種の数を変更したら－＞「計算＆表示」をクリック");

       // Starts a first run with the default N=100 and delta=113 as soon as the interface is
       // built.
       th = new Thread(pf);
       th.start();
       repaint();
   }  // Init


   /*****************************/
   // Distance
   /*****************************/
   public void calcD(int md) {

       double a0, b0, d2, d2min, dsum, dsqsum, dmin;

       dsum  = 0;
       dsqsum = 0;
       // Uses a brute-force search that compares every pair of seeds, costing about N² distance
       // evaluations; comparing squared distances avoids a square root inside the inner loop.
       for (int i=0;i<N; i++) { 
         d2min = Double.MAX_VALUE;
	 for (int j=0;j<N; j++) {
	       if ( j != i ) {
                   a0 = xx[i]-xx[j];
                   b0 = yy[i]-yy[j];
		   d2 = a0*a0 + b0*b0;
		   if ( d2 < d2min ) d2min =  d2;
	       }
	 }
         dmin = Math.sqrt(d2min);  
	 dsum   = dsum + dmin;
	 dsqsum = dsqsum + d2min; 
       }
       dave = dsum / N;
       // The standard deviation is derived as sqrt(E[d²] − mean²), using the accumulated sums of
       // squared and plain nearest distances.
       dstd = Math.sqrt(dsqsum/N - dave*dave);

       // Mode 0 is the normal run; during sweeps (mode 1) a line is printed only when the average
       // spacing exceeds 100.
       if (md == 0 || dave > 100.0 ) {
	   System.out.println("delta="+delta+" dave="+df3.format(dave)+
			      " dstd="+df3.format(dstd));
       }
   }
 
   ///////////////////////////////////////////////
   //  After change : Method
   ///////////////////////////////////////////////
   public void getM() {
         
        try {
	    M = cbM.getSelectedIndex(); 
            if (M == 0 ) {  // Kinkaku rule
        	// g is the golden ratio, so 360/g² gives about 137.508°, the golden angle.
        	double g = (1.0+Math.sqrt(5.0))/2.0 ; 
	        delta = 360.0/g/g;
            } else if (M == 1) {
		// If the dialog is cancelled it returns null, the parse throws, and the empty catch leaves
		// delta unchanged with no new run started.
		delta = Double.parseDouble
		    (JOptionPane.showInputDialog(pf, "角度増分？","137.507764"));
	    } else {
	        // The first four characters hold the right-aligned degree number, for example "  7 "
	        // or "137 ", and trimming leaves just the digits.
	        delta = Double.parseDouble(((String)cbM.getSelectedItem()).
				       substring(0,4).trim());
	    }
   
	    // Any successful change of the angle immediately starts a new computation.
	    th = new Thread(pf);
	    th.start();
	} catch (Exception ex) {}
   }

   ///////////////////////////////////////////////
   //  After change : Number of seeds N
   ///////////////////////////////////////////////
   public void getN() {
       try {
           N = Integer.parseInt((String)cbN.getSelectedItem());

            if (N < 0) {
  	        // A negative value from the list leads to a prompt for a custom count.
  	        N = Integer.parseInt(JOptionPane.
				     showInputDialog(pf,"種の数（< 10000）？")
				     .trim());
	    }
	  					    		  	  	
	} catch (Exception ex) {
	}
   }

   public void moveP(int n, MouseEvent e) {
      // Panning is ignored while the seeds are still being computed.
      if (nn < N) return;
      int  x = e.getX();
      int  y = e.getY();
      if (n == 1) {
          ddx = ddx + (x-xpos);
          ddy = ddy + (y-ypos);
      }
      xpos = x;
      ypos = y;

      repaint();
   }
   /***********************************************************************/
   //
   //   Drawing
   //
   /***********************************************************************/
   public void paint1(Graphics g) {
       double t, tx, ty;
       int    x, y, x0 = 0, y0 = 0;
       int    n1 = 100;   // Sub division
       int    xa=0, ya=0;
       int    nd = nn;
       // The dot radius follows the zoom; when sf is below 0.25 it rounds to 0 and each seed is
       // drawn as a single pixel.
       int    idot = (int)Math.round(2.0*sf);

       if (nd == 0) return;

       // Seed radii grow to about a*(N−1), roughly 2N when a=2, so dividing by 2N scales the
       // outermost seed to about half the usable height at sf=1.
       int nMax = N*2;

       g.setColor(new Color(0xaaaaff));
       //
       // 各区間を n1 分割してらせん軌跡を描画
       //
       double th = delta/180.0*Math.PI;
       // Spiral trajectory
       if ( chk1.isSelected() ) {
	   for (int j = 1; j < nd; j++) {
	     for (int i = 0; i <= n1; i++) {
	       // t runs continuously from j−1 to j in n1 steps, so the curve passes exactly through
	       // the seed positions at whole-number t.
	       t = (j-1) + ((double)i)/n1;
	       tx = a*t*Math.cos(th*t);
	       ty = a*t*Math.sin(th*t);
	       // The y coordinate is subtracted, which flips the mathematical upward y axis to screen
	       // coordinates.
	       x = (int)Math.round(xc+ddx + tx*(h1-2*dy)/2.0/nMax*sf);
	       y = (int)Math.round(yc+ddy - ty*(h1-2*dy)/2.0/nMax*sf);
	       if ( i==0 ) {
		   x0 = x; y0 = y;
	       } else {
		   g.drawLine(x0, y0, x, y);
		   x0 = x; y0 = y;
	       }
	     }
           }
       }  // for spiral trajectory

       // Dots
       g.setColor(new Color(0x00aa00));
       for (int j = 0; j < nd; j++) {
	   xa = (int)Math.round(xc+ddx + xx[j]*(h1-2*dy)/2.0/nMax*sf);
	   ya = (int)Math.round(yc+ddy - yy[j]*(h1-2*dy)/2.0/nMax*sf);
	   // No dots are drawn when delta is 0, because every seed would then lie on one ray.
	   if (delta != 0) {
	       if ( idot > 0 ) {
	           g.fillOval(xa-idot, ya-idot, 2*idot, 2*idot);
	       } else {
	           g.drawLine(xa, ya, xa, ya);
	       }
	   } 
	   x0 = xa; y0 = ya;
       }
       // While a run is still in progress, the newest seed is marked in red.
       if ( nd < N ) {
           g.setColor(Color.RED);    // Latest point during calculation
           g.fillOval(xa-idot, ya-idot, 2*idot, 2*idot);
       }
       //
       //   Explanation
       //
       g.setColor(Color.GRAY);
       g.drawString("sf = " + df3.format(sf)+
	"  ：　ﾏｳｽ左ｸﾘｯｸで拡大、右ｸﾘｯｸで縮小、中ｸﾘｯｸでﾘｾｯﾄ、ﾄﾞﾗｯｸﾞ&ﾄﾞﾛｯﾌﾟで移動",
		    dx/2, h1-3);

       g.setColor(Color.blue);
       g.drawString("N = " + nd+"　　Δθ = " + delta,dx/2,dy);
     
       if (nd == 0) return;
       
       // Shows the coordinates of the newest seed together with the average (da) and standard
       // deviation (ds) of the nearest-neighbour distances.
       g.drawString("x = " + df3.format(xx[nd-1]), dx/2,2*dy);
       g.drawString("y = " + df3.format(yy[nd-1]), dx/2,3*dy);
       g.drawString("da= " + df3.format(dave), dx/2,4*dy);
       g.drawString("ds= " + df3.format(dstd), dx/2,5*dy);
   }

   /***********************************************************************/
   //
   //  Main Routine
   //
   /***********************************************************************/
   public void run() {
         btn1.setEnabled(false);	 cbN.setEnabled(false);
         cbM.setEnabled(false);
         
         // Resets the zoom, pan and statistics so that each run starts from a centred view.
         sf   = 1.0; ddx=0; ddy=0;
         dstd = 0;
         dave = 0;

         run0();
         btn1.setEnabled(true);
         cbN.setEnabled(true);
         cbM.setEnabled(true);
   }

   public void run0() {   
        // for Computation
        v = slV.getValue();
        runC(v);
        calcD(0);
        repaint();

        // The values 999 and 999.1 act as sweep requests: they step delta over whole degrees, or
        // over tenths of a degree, computing the statistics for each step at full speed.
        if (delta == 999 ) {
             for (int i=1; i<360 ; i++) {
                  delta = i;
                  runC(1000);
                  calcD(1);
             }
        } else if ( delta == 999.1 ) {
            for (int i=1; i<3600 ; i++) {
            delta = i/10.0;
	         runC(1000);
                 calcD(1);
            }  
	}
      
    }  // run0

   /***********************************************************************/
   //
   //  Computation
   //
   /***********************************************************************/

   public void runC(int v1) {
        int i;

	// The angle is copied once, so a change to delta during the loop does not bend the seeds
	// already being placed.
	double dd = delta;
        nn = 0;
        // In a normal run this writes back the slider's own value; in sweeps it forces 1000, which
        // makes each pause 0 ms.
        slV.setValue(v1);
        if (N > NMAX) sf = sf * (NMAX / ((double)N));  //Keep decomposition
        for (i=0; i < N; i++) {
            // The slider is read for every seed, so the user can change the speed partway through
            // a run; the value is clamped to 1 to avoid dividing by zero.
            v = slV.getValue();
            if (v < 1) v = 1;
            try {Thread.sleep(999/v);} catch( InterruptedException e1 ) {} 
	    //
	    double th = dd/180.0*Math.PI*i;
     
	    xx[i] = a*i*Math.cos(th);
	    yy[i] = a*i*Math.sin(th);

	    rr[i] = a*i;
	    // Incrementing nn only after both coordinates are stored means a repaint never draws a
	    // seed that is half-written.
	    nn++;
	    repaint();
       }
   }


   // Highlight Labels 
   public void setBF1(JLabel lab) {
        // Gives each header label the same green frame and blue text as the other top-panel
        // labels.
        lab.setBorder(BorderFactory.createLineBorder(Color.green,1));
        lab.setForeground(Color.blue);
    }

 
}  // Main Class

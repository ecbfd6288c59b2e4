/*
 * Turns the distance range histograms of a DistanceRangeStore into gnuplot scripts, optionally
 * writing them to a .gp file and running gnuplot. The constructor scans every histogram of every
 * selected node for the overall bin range (minmin, maxmax) and the highest count, keeping maxValue
 * one above it; the script builders read and further widen these shared fields.
 * createGNUPlotScript puts atom 0's histograms side by side, while createGNUPlotScript2 stacks one
 * atom's histograms as boxes in a multiplot and then calls callGnuPlot, which runs gnuplot and
 * echoes its error output.
 */
package beldetia.marvin.alignment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Creates GNUPlot scripts of the distance range histograms.
 * When a file name is given, the script is written into a file next to it;
 * these files have to be deleted manually.
 */
class HistogramPlotter {

    public final static String GNUPLOT_LOCATION = "C:\\cygwin\\bin\\gnuplot.exe";
    
    private int sizeX = 800*2;
    private int sizeY = 500;

    private boolean nonZeroOnly = false;
    

    private int fontSize = 20;
    
    /**
     * Built once from fontSize, which is initialized above it; the tics font line is commented out
     * in the emitted script.
     */
    private final String HEADER =
            "set key under nobox\n" +
            "set auto x\n" +
            "#set tics font \"Arial," + fontSize + "\"\n" +
            "set grid y\n" +
            "set boxwidth 2 relative\n" +
            "set style data histograms\n" +
            "set style fill solid noborder\n" +
            "set xlabel \"Distance range bins \"\n" +
            "set ylabel \"Frequency\"\n";
    
    private DistanceRangeStore ds;
    
    /**
     * -1 marks unset; the first histogram seen replaces it.
     */
    private int maxValue = -1;
    private int minmin = -1, maxmax = -1;
    
    private AtomicHistogram[] histograms;
    
    HistogramPlotter(DistanceRangeStore ds) {
        this.ds = ds;
        Node[] s = ds.getSelected();
        for (int ni = 0; ni < s.length; ni++) {
            AtomicHistogram[] hists = ds.getHistogram(ni);

            for (int i = 0; i < hists.length; i++) {
                AtomicHistogram histogram = hists[i];

                // The range spans the bins of all selected nodes, so plots of different atoms
                // share one x range.
                if (minmin == -1 || histogram.getMinBin() < minmin) {
                    minmin = histogram.getMinBin();
                }
                if (maxmax == -1 || histogram.getMaxBin() > maxmax) {
                    maxmax = histogram.getMaxBin();
                }

                // maxBin is excluded here and in every plotting loop below.
                for (int bin = histogram.getMinBin(); bin < histogram.getMaxBin(); bin++) {
                    int v = hists[i].getValue(bin);

                    if (maxValue == -1 || maxValue < v) {
                        maxValue = v;
                    }
                }
            }
        }
        // A largest bin of 7 gives maxValue 8, so the y range ends at 8.
        maxValue++;
    }

    
    
    private boolean isNonZeroOnly() {
        return nonZeroOnly;
    }

    private void setNonZeroOnly(boolean nonZeroOnly) {
        this.nonZeroOnly = nonZeroOnly;
    }
    
    private String createGNUPlotScript() {
        return createGNUPlotScript(null);
    }
    
    private String createGNUPlotScript(String filename) {
        StringBuilder sb = new StringBuilder(HEADER);
        
        // Only the histograms of the first selected node are plotted.
        AtomicHistogram[] hists = ds.getHistogram(0);
        
        if (filename != null) {
            // The terminal is the text after the last dot: "hist.png" selects the png terminal,
            // transparent, at 1600,500, writing to the name as given.
            String[] parts = filename.split("[.]");
            String ext = parts[parts.length-1];
            
            String terminal = ext;
            
            sb.append("set terminal ").append(terminal).append(" transparent");
            sb.append(" size ");            
            sb.append(sizeX).append(",").append(sizeY).append("\n");
            sb.append("set output '").append(filename).append("'\n");
        }

        for (int i = 0; i < hists.length; i++) {
            AtomicHistogram histogram = hists[i];
            
            // Repeats the constructor's range scan on the shared fields, so the range can only
            // grow.
            if (minmin == -1 || histogram.getMinBin() < minmin) {
                minmin = histogram.getMinBin();
            }
            if (maxmax == -1 || histogram.getMaxBin() > maxmax) {
                maxmax = histogram.getMaxBin();
            }
        }

        for (int i = 0; i < hists.length; i++) {
            int bin = minmin;
            
            for (; bin < maxmax; bin++) {
                

                int v = hists[i].getValue(bin);

                if (maxValue == -1 || maxValue < v) {
                    maxValue = v;
                }
            }
        }

        // With maxValue 8 from the constructor and no larger bin, this call sets it to 9.
        maxValue++;

        sb.append("set yrange [0:").append(maxValue).append("]\n");

        // One newhistogram entry per histogram reads inline data ('-') and is titled by its type
        // label; entries are joined by a backslash continuation except the last.
        sb.append("plot \\\n");
        for (int i = 0; i < hists.length; i++) {
            String title = ds.getColor().typeLabel(hists[i].getType());
            
            sb.append("newhistogram \"\", '-' ti \"").append(title).append("\"");
            
            if (i < hists.length-1) {
                sb.append(",\\\n");
            } else {
                sb.append("\n");
            }
        }

        
        // Data blocks follow in the same order as the plot entries, one value per bin from minmin
        // to maxmax - 1, each ended by a line holding e.
        for (int i = 0; i < hists.length; i++) {
            AtomicHistogram histogram = hists[i];
            for (int j = minmin; j < maxmax; j++) {
                sb.append(histogram.getValue(j)).append("\n");
            }

            sb.append("e\n");
        }
        
        if (filename != null) {
            // The script name is the text before the first dot: "plots/a.v2.png" gives
            // "plots/a.gp".
            String gnu = filename.split("[.]")[0] + ".gp";
            write(gnu, sb.toString());
        }
        
        return sb.toString();
    }
    
    /**
     * With a basename, writes basename.gp and runs gnuplot on it to draw basename.emf; without
     * one, only returns the script.
     */
    public String createGNUPlotScript2(int atom, String basename) {
        AtomicHistogram[] hists = ds.getHistogram(atom);
        StringBuilder sb = new StringBuilder();
       
        String ext = "emf";
        if (basename != null) {
            sb.append("set term emf font 'Arial,").append(fontSize).append("'\n");
            sb.append("set output '").append(basename).append(".").append(ext).append("'\n");
        }
        
        sb.append("set tmargin 0\n");
        sb.append("set bmargin 0\n");
        sb.append("set lmargin 8\n");
        sb.append("set rmargin 1\n");
        sb.append("unset xtics\n");
        sb.append("set ytics nomirror\n");
        sb.append("set key autotitle column nobox samplen 1\n");
        sb.append("set style data boxes\n");
        sb.append("set style fill solid\n");
        sb.append("set ytics font \"Arial,").append(fontSize).append("\"\n");
        
        
        // atom indexes the selected nodes, the same index passed to ds.getHistogram; the title
        // line is also printed to standard error.
        Node node = ds.getSelected()[atom];
        String atomInfo = "Atom: " + node.getFirstAtomSeq() + " type: " + 
                ds.getColor().typeLabel(node.getType());
        System.err.println(atomInfo);

        for (int i = 0; i < hists.length; i++) {
            AtomicHistogram histogram = hists[i];
            
            if (minmin == -1 || histogram.getMinBin() < minmin) {
                minmin = histogram.getMinBin();
            }
            if (maxmax == -1 || histogram.getMaxBin() > maxmax) {
                maxmax = histogram.getMaxBin();
            }
            
            for (int bin = histogram.getMinBin(); bin < histogram.getMaxBin(); bin++) {                
                int v = hists[i].getValue(bin);

                if (maxValue == -1 || maxValue < v) {
                    maxValue = v;
                }
            }
        }


        // maxValue is not incremented here: a highest count of 7 leaves maxValue 8 from the
        // constructor, giving tics 0 to 7 and a y range up to 8.
        sb.append("set ytics 0, 1, ").append(maxValue-1).append("\n");
        sb.append("set yrange [0:").append(maxValue).append("]\n");
        // The layout has two rows more than there are histograms, in a single column.
        sb.append("set multiplot layout ").append(hists.length+2)
                .append(", 1 title \""
                + atomInfo + "\"\n");

        for (int i = 0; i < hists.length; i++) {
            // Only the middle plot carries the y label: index 2 of five histograms, index 1 of
            // four.
            if (i == (hists.length-1) / 2) {
                sb.append("set ylabel \"Frequency\"\n");
            }
            else {
                sb.append("unset ylabel \n");
            }
            
            // Only the bottom plot shows x tics and the x label, since all plots share the bin
            // range.
            if (i == hists.length-1) {
                sb.append("set xtics font \"Arial,").append(fontSize).append("\"\n");
                sb.append("set xtics nomirror out\n");
                sb.append("set xlabel \"Distance ranges (Angstrom) \"\n");
            }
            
            
            AtomicHistogram histogram = hists[i];
            
            // The histogram's type number is written as the fill argument and, minus one, as the
            // line type.
            sb.append("set style fill solid ").append(histogram.getType()).append(" \n");
            
            String key = ds.getColor().typeLabel(histogram.getType());
            sb.append("plot '-' lt ").append(histogram.getType()-1).append("  \n");
            sb.append("key ").append(key).append("\n");
            for (int j = minmin; j < maxmax; j++) {
                // x is the bin start in distance units: bin 12 with bin size 0.25 is plotted at
                // 3.0.
                sb.append(j*histogram.getBinsize()).append(" ").append(histogram.getValue(j)).append("\n");
            }
            sb.append("e\n");
        }
        
        sb.append("unset multiplot\n");
        if (basename != null) {
            String gnu = basename + ".gp";
            write(gnu, sb.toString());
            
            try {
                callGnuPlot(gnu);
            } catch (Exception e) {
                // A gnuplot failure surfaces unchecked after the script file has been written.
                throw new IllegalStateException(e);
            }
        }
        
        return sb.toString();
    }
    
    public static void callGnuPlot(String filename) throws IOException, InterruptedException {
        // Runtime.exec splits this string on whitespace, so a script path containing spaces
        // becomes several arguments.
        Process process = Runtime.getRuntime().exec("C:\\cygwin\\bin\\gnuplot.exe " + filename);

        process.getOutputStream();
        InputStream stderr = process.getErrorStream();
        process.getInputStream();
        
        String line = null;
        // print any output in stderr
        BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stderr));
        while ((line = brCleanUp.readLine()) != null) {
            // Error output is echoed to standard output, each line prefixed with [Stderr].
            System.out.println("[Stderr] " + line);
        }
        
        brCleanUp.close();
        // Stderr is read to its end before waiting, so a full pipe cannot block gnuplot.
        process.waitFor();
    }
    
    
    public static void write(String filename, String content) {

        try {
            // An IOException reaches the caller, so nothing runs on a missing or partial file.
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));
            out.write(content);
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    
    /**
     * Shows an image file in a window disposed on close; pack sizes the frame to the label's icon.
     */
    private static class ShowPNG extends JFrame {

        ShowPNG(String arg) {
            JPanel panel = new JPanel();
            panel.setSize(500, 640);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);


            ImageIcon icon = new ImageIcon(arg);
            JLabel label = new JLabel();
            label.setIcon(icon);
            panel.add(label);
            getContentPane().add(panel);

            pack();
            setVisible(true);
        }
    }
}

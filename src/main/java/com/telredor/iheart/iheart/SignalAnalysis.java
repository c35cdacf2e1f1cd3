/*
 * Turns a sampled pulse waveform into landmark positions, per-pulse scores, a summary index, an
 * age estimate and an exponential value of that age. FIR filters a list of at least 6000 samples,
 * and getCurve and getFirstDerivative smooth or differentiate the first 6000 values with one fixed
 * 13-point weighted sum. findMinimum and findMaximum scan a curve for window peaks whose width
 * follows from Px, read as 12000 divided by the pulse spacing in samples. cleanPulses takes a
 * minimum list plus three curves, scores each pulse that passes its shape tests, and writes its
 * results into the instance fields, which are only meaningful after it has run.
 */
package com.telredor.iheart.iheart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Only cleanPulses writes these fields, so an instance holds the outcome of its most recent call;
 * the other methods read only their arguments.
 */
public class SignalAnalysis {
    /**
     * Set by cleanPulses to true when the offsets of recorded landmarks from their preceding
     * minimum have a standard deviation of 2 samples or more.
     */
    boolean failRef = false;
    /**
     * Set true when y2 falls from positive to negative 150 or more times between samples 200 and
     * 5799.
     */
    boolean failTiming = false;
    /**
     * Summary of the per-pulse scores, from a trimmed mean, a plain mean or a fitted line, then
     * mapped to PhysAge.
     */
    double reflectedIndex = 0;
    /**
     * Positions of the two minima that bound the pulse picked as median by cleanPulses.
     */
    int startPulse = 0;
    int endPulse = 0;
    /**
     * Age estimate in years derived from reflectedIndex and clamped to 18..90.
     */
    double PhysAge = 0;
    /**
     * Exponential function of PhysAge whose constants depend on how many pulse scores were found.
     */
    double AOPWV = 0;

    /* Applies a symmetric FIR filter to the first 6000 samples of the signal.
     * w[m] is the centre tap, w[m-i] weights the samples at distance i.
     * Near either end the taps on the available side are used twice.
     */
    public double[] FIR(ArrayList<Double> signal)
    {

        int i,k;
        // m is the one-sided tap count, so w holds m+1 taps with w[m] at the centre; n fixes the
        // output length, and signal needs at least n samples or get throws.
        int m=200;
        int n=6000;
        //filter coefficients
        ArrayList<Double> w = new ArrayList<Double>();

        // Taps run from distance 200 down to the centre, and w.get(m-i) reads them back so the
        // last entry pairs with distance 0.
        w.add(-7.4839142703e-05);
        w.add(-0.000198351561782);
        w.add(-0.00015421736223);
        w.add(-3.912313788e-06);
        w.add(4.2489063358e-05);
        w.add(-8.4715814639e-05);
        w.add(-0.000215124221796);
        w.add(-0.000169885934849);
        w.add(-1.0845540179e-05);
        w.add(3.8869178733e-05);
        w.add(-9.8241500436e-05);
        w.add(-0.000240572500146);
        w.add(-0.000192592904467);
        w.add(-1.8865017649e-05);
        w.add(3.596574304e-05);
        w.add(-0.000116282149885);
        w.add(-0.000275906078897);
        w.add(-0.000223412902289);
        w.add(-2.8609024869e-05);
        w.add(3.3281191632e-05);
        w.add(-0.000139682152775);
        w.add(-0.000322319600616);
        w.add(-0.000263398958338);
        w.add(-4.0678613899e-05);
        w.add(3.0362595118e-05);
        w.add(-0.000169248868595);
        w.add(-0.000380979101562);
        w.add(-0.000313568303615);
        w.add(-5.562094029e-05);
        w.add(2.6819179197e-05);
        w.add(-0.000205737352329);
        w.add(-0.000453009213526);
        w.add(-0.000374888804762);
        w.add(-7.3912595045e-05);
        w.add(2.2340027656e-05);
        w.add(-0.000249835530791);
        w.add(-0.000539481495234);
        w.add(-0.00044826635365);
        w.add(-9.594311928e-05);
        w.add(1.6711838103e-05);
        w.add(-0.000302150080325);
        w.add(-0.000641404275426);
        w.add(-0.000534533545653);
        w.add(-0.000121998858771);
        w.add(9.836636958e-06);
        w.add(-0.000363193248838);
        w.add(-0.000759714414251);
        w.add(-0.000634439992519);
        w.add(-0.000152247282339);
        w.add(1.749410294e-06);
        w.add(-0.000433370853183);
        w.add(-0.000895271420134);
        w.add(-0.000748644630388);
        w.add(-0.000186721843887);
        w.add(-7.364326738e-06);
        w.add(-0.000512971666902);
        w.add(-0.001048854399443);
        w.add(-0.000877710403187);
        w.add(-0.000225307410303);
        w.add(-1.7150912918e-05);
        w.add(-0.000602158393687);
        w.add(-0.00122116237121);
        w.add(-0.001022101729826);
        w.add(-0.000267726203411);
        w.add(-2.7070655315e-05);
        w.add(-0.000700960398716);
        w.add(-0.00141281855612);
        w.add(-0.001182185205278);
        w.add(-0.000313524108946);
        w.add(-3.6379307786e-05);
        w.add(-0.000809268343815);
        w.add(-0.001624379358157);
        w.add(-0.001358234047556);
        w.add(-0.000362057082639);
        w.add(-4.4108354387e-05);
        w.add(-0.000926830843448);
        w.add(-0.001856348913312);
        w.add(-0.001550436894878);
        w.add(-0.000412477222998);
        w.add(-4.904328322e-05);
        w.add(-0.001053253227393);
        w.add(-0.002109200303881);
        w.add(-0.001758911694088);
        w.add(-0.000463717867952);
        w.add(-4.969869193e-05);
        w.add(-0.001187998463134);
        w.add(-0.002383404860444);
        w.add(-0.001983725624022);
        w.add(-0.000514476786073);
        w.add(-4.4288593987e-05);
        w.add(-0.001330390256905);
        w.add(-0.002679471443447);
        w.add(-0.002224922297522);
        w.add(-0.000563196139536);
        w.add(-3.0689635867e-05);
        w.add(-0.001479618317709);
        w.add(-0.002997998283925);
        w.add(-0.002482557931607);
        w.add(-0.000608037343522);
        w.add(-6.393997726e-06);
        w.add(-0.001634745733864);
        w.add(-0.003339740979026);
        w.add(-0.002756748842068);
        w.add(-0.000646848154408);
        w.add(3.1552610298e-05);
        w.add(-0.001794718377472);
        w.add(-0.00370570175795);
        w.add(-0.003047733625722);
        w.add(-0.000677118156767);
        w.add(8.6634459435e-05);
        w.add(-0.00195837621906);
        w.add(-0.004097247441015);
        w.add(-0.003355954934137);
        w.add(-0.000695917074381);
        w.add(0.000162980475724);
        w.add(-0.002124466403223);
        w.add(-0.004516267077081);
        w.add(-0.003682168138174);
        w.add(-0.000699807647647);
        w.add(0.000265524456714);
        w.add(-0.002291657906792);
        w.add(-0.00496538585658);
        w.add(-0.00402758798033);
        w.add(-0.000684720589059);
        w.add(0.000400232717961);
        w.add(-0.002458557574463);
        w.add(-0.005448260942571);
        w.add(-0.004394090471057);
        w.add(-0.000645772273699);
        w.add(0.000574433298219);
        w.add(-0.002623727303346);
        w.add(-0.005969999826916);
        w.add(-0.0047844975405);
        w.add(-0.000576994382901);
        w.add(0.00079730142189);
        w.add(-0.00278570212797);
        w.add(-0.006537767325174);
        w.add(-0.005202989557288);
        w.add(-0.000470924997221);
        w.add(0.001080591642508);
        w.add(-0.002943008941209);
        w.add(-0.007161692303324);
        w.add(-0.005655722099837);
        w.add(-0.000317975360684);
        w.add(0.00143977150663);
        w.add(-0.003094185574718);
        w.add(-0.007856267709041);
        w.add(-0.006151781209541);
        w.add(-0.0001054207542);
        w.add(0.001895832815099);
        w.add(-0.003237799954965);
        w.add(-0.008642595721236);
        w.add(-0.006704723441799);
        w.add(0.000184264839533);
        w.add(0.002478296385779);
        w.add(-0.003372469047944);
        w.add(-0.009552149921622);
        w.add(-0.007335176428144);
        w.add(0.000576277295816);
        w.add(0.003230429265385);
        w.add(-0.003496877307281);
        w.add(-0.010633415824041);
        w.add(-0.008075476720897);
        w.add(0.001108692205494);
        w.add(0.004218825182619);
        w.add(-0.003609794346602);
        w.add(-0.011964373014352);
        w.add(-0.008978506011139);
        w.add(0.001842576335699);
        w.add(0.005552273883032);
        w.add(-0.003710091567748);
        w.add(-0.013677869798049);
        w.add(-0.010135974492447);
        w.add(0.002883353629707);
        w.add(0.007422422469278);
        w.add(-0.003796757491399);
        w.add(-0.016018693213261);
        w.add(-0.011720528920887);
        w.add(0.004431328988663);
        w.add(0.010202546844267);
        w.add(-0.00386891155581);
        w.add(-0.019490722785026);
        w.add(-0.014098013607638);
        w.add(0.006921397769372);
        w.add(0.014731545990914);
        w.add(-0.003925816172271);
        w.add(-0.025319381021003);
        w.add(-0.018198761726904);
        w.add(0.011512061293643);
        w.add(0.023372499148705);
        w.add(-0.003966886852227);
        w.add(-0.037455541280527);
        w.add(-0.027281182282954);
        w.add(0.022670269221445);
        w.add(0.04636405841368);
        w.add(-0.003991700250388);
        w.add(-0.079608661838682);
        w.add(-0.066331115049261);
        w.add(0.08952902335749);
        w.add(0.298713844039772);
        w.add(0.396);
        // Output always has n entries, however long the input list is.
        double[] y = new double[n];
        for(k=0;k<n;k++){
            y[k] = signal.get(k)*w.get(m);
            // Left half; example k=0: y[0] = 0.396*s[0] + 2*sum over i=1..200 of s[i]*w[200-i].
            if(k<m){
                for(i=1;i<m+1;i++){
                    y[k]+=signal.get(k+i)*w.get(m-i);
                }
            }
            else{
                for(i=1;i<m+1;i++){
                    y[k]+=signal.get(k-i)*w.get(m-i);
                }
            }
            // k+m<n keeps k+i below n; from k=5800 on, earlier samples are used instead, so no
            // read passes index 5999.
            if(k+m<n){
                for(i=1; i<m+1; i++){
                    y[k]+=signal.get(k+i)*w.get(m-i);
                }
            }
            else{
                for(i=1; i<m+1; i++){
                    y[k]+=signal.get(k-i)*w.get(m-i);
                }
            }
        }
        return y;
    }



    /**
     * Copies the first 6000 values, so y must have at least that many, and smooths them with 6
     * neighbours on each side.
     */
    public double[] getCurve(double[] y){
      double[] toProcess = new double[6000];
      for (int i = 0; i<6000; i++) {
        toProcess[i] = y[i];
      }
      return this.smoothSavGol(toProcess, 6000, 6,6,6,0);

    }

    /**
     * Uses the same window, but the m=2, ld=1 weights give the least-squares slope; each weight is
     * offset/182, since twice the sum of the squares of 1..6 is 182.
     */
    public double[] getFirstDerivative(double[] y){
      double[] toProcess = new double[6000];
      for (int i = 0; i<6000; i++) {
        toProcess[i] = y[i];
      }
      return this.smoothSavGol(toProcess, 6000, 6,6,2,1);
    }

    /**
     * Records the positions reached by walking back from window peaks of y to the first negative
     * sample.
     */
    public ArrayList<Integer> findMinimum(double []y, double Px){

        ArrayList<Integer> minIndex = new ArrayList<Integer>();
        int i,jj;
        int start = 200;
        // width is half of the spacing 12000/Px: Px=60 gives 100, so candidates run from 300 to
        // 5699 and all reads stay within 0..5999.
        int width = (int) Math.round((12000.0/Px)/2.0);
        for (i=start+width; i<(6000-200-width); i++){
            boolean isMin = true;
            for(jj=0; jj<width; jj++){
                // A candidate fails when any sample within width-1 on either side is higher; jj=0
                // compares the sample with itself.
                if (y[i-jj]>y[i]) isMin = false;
                if (y[i+jj]>y[i]) isMin = false;
            }
            if (isMin){

                // walk back to the first negative sample
                int k = i - 1;
                boolean searching = true;
                while (searching){
                    // k is decremented before the test, so i-2 is the first sample checked, and
                    // the walk ends at -1 if no negative sample is found.
                    k--;
                    if (k<0 || y[k]<0)
                        searching = false;
                }
                // k>0 drops walks that ran off the start, and also a negative sample found at
                // index 0.
                if (k>0){

                    minIndex.add(k);
                    // Adding 40 plus the loop increment puts the next candidate at least 41
                    // samples later, so one broad peak is counted only once.
                    i = i + 40;
                }
            }
        }
        return minIndex;
    }

    /**
     * Where yd is not exceeded within width-1 on either side, records where y is highest from one
     * sample before to width-1 after; width is a third of 12000/Px, so Px=60 gives
     * round(66.67)=67.
     */
    public ArrayList<Integer> findMaximum(double []y, double []yd, double Px){


        ArrayList<Integer> maxIndex = new ArrayList<Integer>();
        int i,jj;
        int start = 200;
        int width = (int) Math.round((12000.0/Px)/3.0);
        int maxJ;

        for (i=start+width; i<(6000-200-width); i++){

            boolean isMax = true;
            for(jj=0; jj<width; jj++){
                if (yd[i-jj]>yd[i]) isMax = false;
                if (yd[i+jj]>yd[i]) isMax = false;
            }


            if (isMax){

                double curr_max = y[i];
                maxJ = i;
                // Strict < keeps the earliest position on ties, and starting at i-1 still catches
                // a y peak one sample early.
                for(jj=i-1; jj<i+width; jj++){
                    if (curr_max < y[jj]){
                        curr_max = y[jj];
                        maxJ = jj;
                    }
                }

                if (maxJ<(i+width)){

                    maxIndex.add(maxJ);
                    i = i + 40;
                }
            }
        }
        return maxIndex;
    }

    public ArrayList<Integer> cleanPulses(double []y, double []yd, double []y2, double Px, ArrayList<Integer> minIndex){


        // Only minima with both a neighbour before and after are scored, so i runs from 1 to
        // size-2, and fewer than three minima score nothing.
        double minX = minIndex.size();
        int i,k,j;
        ArrayList<Integer> maxIndex = new ArrayList<Integer>();
        // Maps each score to the minimum index i it came from; an equal score replaces the earlier
        // pulse, and iteration follows ascending score.
        TreeMap<Double, Integer> scores = new TreeMap<Double, Integer>();
        for (i=1; i<minX-1; i++){

            // step back from this minimum to the upward zero crossing of y
            k = minIndex.get(i);
            int candidate = 0;
            while ((k>minIndex.get(i-1))&&(candidate==0)){
                if ((y[k]<0)&&(y[k+1]>=0)){
                    candidate = 1;
                }
                else{
                    k--;
                }
            }
            // If the search reached the previous minimum without finding a crossing, the pulse is
            // skipped.
            if (k>minIndex.get(i-1)){

                // three successive local maxima of y must follow before the next minimum
                int max1 = k;
                double max1y = 0;
                int ok = 0;
                int max1j=0;
                while ((ok==0)&&(max1<minIndex.get(i+1))){
                    boolean isMax = true;
                    // A peak must be at least as high as the 9 samples on each side, so y must
                    // extend 9 samples past every tested position.
                    for(j=1; j<10; j++){
                        if (y[max1]<y[max1-j]) isMax = false;
                        if (y[max1]<y[max1+j]) isMax = false;
                    }

                    if (isMax){
                        max1y = y[max1];
                        ok = 1;
                        max1j = max1;
                    }
                    else{
                        max1++;
                    }
                }
                // With this increment and the +1 below, each next search starts two samples past
                // the found peak, or past the next minimum when none was found.
                max1++;
                // magok turns true once any of the three peak searches fails, and a pulse is
                // accepted only while it stays false.
                boolean magok = (ok==0);


                int max2 = max1+1;
                double max2y = 0;
                ok = 0;
                int max2j=0;
                while ((ok==0)&&(max2<minIndex.get(i+1))){
                    boolean isMax = true;
                    for(j=1; j<10; j++){
                        if (y[max2]<y[max2-j]) isMax = false;
                        if (y[max2]<y[max2+j]) isMax = false;
                    }
                    if (isMax){
                        max2y = y[max2];
                        max2j = max2;
                      ok = 1;
                    }
                    else{
                        max2++;
                    }
                }
                max2++;

                if (ok==0) magok = true;

                int max3 = max2+1;
                ok = 0;
                int max3j=0;
                while ((ok==0)&&(max3<minIndex.get(i+1))){
                    boolean isMax = true;
                    for(j=1; j<10; j++){
                        if (y[max3]<y[max3-j]) isMax = false;
                        if (y[max3]<y[max3+j]) isMax = false;
                    }
                    if (isMax){
                        max3j = max3;
                        ok = 1;
                    }
                    else{
                        max3++;
                    }
                }

                if (ok==0) magok = true;

                // Accepts when the second peak exceeds 80% of the first, the third lies within
                // three first-to-second gaps of the second, and the first and third are over 40
                // apart; peaks at 100, 130, 180 pass, since 180 < 130+90 and 80 > 40.
                if ((max2y>max1y*.8)&&(max3j<max2j+(max2j-max1j)*3)&&(max3j-max1j>40)&&(magok == false)){
                    double next = minIndex.get(i+1);
                    // Px is recomputed from this pulse's own spacing; minima at 1000 and 1200 give
                    // 12000/200 = 60.
                    Px = 12000.0/(next - minIndex.get(i));
                    double lowyd = 1000000;
                    int lowyj = 0;
                    // Finds the lowest yd from the zero crossing k up to the next minimum.
                    for(; k<next; k++){
                        if (yd[k]<lowyd){
                            lowyd = yd[k];
                            lowyj = k;
                        }
                    }


                    // j2 climbs while yd keeps rising and stops at the first sample not below its
                    // successor, or past next.
                    int j2 = lowyj+1;
                    while ((yd[j2]<yd[j2+1])&&(j2<=next)) j2++;


                    // Requires a rise longer than 6 samples and some room after the low point
                    // before the next minimum.
                    if (j2-lowyj>6&&lowyj+6<next){
                        int maxsiny2 = 0;
                        // maxsiny2 ends as the last offset in -10..10 whose y2 exceeds the value
                        // at lowyj, not the offset of the largest one; it stays 0 if none does.
                        for(j=-10; j<11; j++){
                            if (y2[lowyj+j]>y2[lowyj]) maxsiny2 = j;
                        }
                        double dia = y2[lowyj+maxsiny2];
                        double sys = y2[j2+7];
                        // Score is (sys+dia)/(2*dia): sys=0.6 and dia=1.0 give 0.8.
                        double agep = (sys+dia)/(dia*2.0);
                        double calibage;
                        // Above 75 the correction is 0.0017*Px-0.09 (Px=80 adds 0.046), below 60
                        // it is 0.002*Px-0.06 (Px=50 adds 0.04), and 60..75 adds nothing.
                        if (Px>75){
                          calibage = .5+.00170*Px-.59;
                        }
                        else if(Px<60){
                          calibage = .5+.002*Px-.56;
                        }
                        else{
                            calibage = 0;
                        }
                        agep += calibage;

                        // The landmark is the sample sys was read from, 7 past the end of the yd
                        // rise.
                        maxIndex.add(j2+7);
                        scores.put(agep,i);
                    }
                }
            }
        }



        // The flags are recomputed only with at least three minima and two landmarks; otherwise
        // they keep their earlier values.
        if (minIndex.size()>2&&maxIndex.size()>1){
            ArrayList<Integer> diffs = new ArrayList<Integer>();

            double diffAvg = 0;
            for (i=0; i<maxIndex.size(); i++){
                int j1 = maxIndex.get(i);
                for (j=1; j<minIndex.size(); j++){
                    if ((j1>minIndex.get(j-1))&&(j1<minIndex.get(j))){
                        // The offset is the minimum minus the landmark, so it is negative; a
                        // landmark on a minimum or outside every pair adds none.
                        diffAvg += minIndex.get(j-1)-j1;
                        diffs.add(minIndex.get(j-1)-j1);
                    }
                  }
                }
                diffAvg = diffAvg/maxIndex.size();
                double diffStdDev = 0;
                for(i=0; i<diffs.size(); i++){
                    int di = diffs.get(i);
                    diffStdDev += (diffAvg-di)*(diffAvg-di);
                }
                if(diffStdDev>0){
                    diffStdDev = Math.sqrt(diffStdDev/diffs.size());
                }

                if(diffStdDev<2.0){
                    failRef = false;
                }
                else{
                    failRef = true;
                }
                int ystobelow = 0;
                // Counts positive-to-negative sign changes of y2 in the central range only.
                for(i=200; i<6000-200; i++){
                    if(y2[i]<0&&y2[i-1]>0){
                        ystobelow++;
                    }
                }
                if (ystobelow>=150){
                    failTiming = true;
                }
                else{
                    failTiming = false;
                }
            }


            SortedSet<Double> scorekeys = new TreeSet<Double>(scores.keySet());
            double scoreX = scorekeys.size();
            int score50 = scorekeys.size()/2;
            i = 0;
            // scoreX/2>1 means at least three scores; one or two go to the simpler branch below.
            if (scoreX/2.0>1){
                k = 0;
                i = 0;
                int counterN;
                Iterator<Double> iter = scorekeys.iterator();
                int median = 0;
                // average the middle 60% of the sorted scores
                while(iter.hasNext()){
                    double v = iter.next();
                    k++;
                    // median is the pulse of the score50-th smallest score, counting from 1; with
                    // five scores that is the second.
                    if (k==score50){
                       median = scores.get(v);

                    }
                    counterN = k;
                    // Averages positions strictly between 20% and 80% of the count: five scores
                    // average the 2nd and 3rd, ten the 3rd to 7th, and three the 1st and 2nd, so i
                    // is never zero here.
                    if ((counterN>scoreX*.2)&&(counterN<scoreX*.8)){
                        reflectedIndex += v;
                        i++;
                    }
                }
                reflectedIndex = reflectedIndex/i;

                // median is a pulse index from 1 to size-2, so median+1 is always a valid minimum.
                startPulse = minIndex.get(median);
                endPulse = minIndex.get(median+1);

                // average and errorsqr become the mean and standard deviation of all scores;
                // average2 and errorsqr2 do the same for the spacing between successive minima.
                double average = 0;
                i = 0;
                for(Double d : scorekeys){
                    average += d;
                    i++;
                }
                if (i>0) average = average/i;
                double average2 = 0;
                for (j=1; j<minIndex.size(); j++){
                    average2 += minIndex.get(j)-minIndex.get(j-1);
                }
                if (minIndex.size()>1) average2 = average2/(minIndex.size()-1);

                double errorsqr = 0;
                double errorsqr2=0;
                for(Double d2 : scorekeys){
                    errorsqr += (d2-average)*(d2-average);
                }

                if (i>0) errorsqr = Math.sqrt(errorsqr/i);

                for (j=1; j<minIndex.size(); j++){
                    errorsqr2 += (minIndex.get(j)-minIndex.get(j-1)-average2)*(minIndex.get(j)-minIndex.get(j-1)-average2);
                }
                if (minIndex.size()>1) errorsqr2=Math.sqrt(errorsqr2/(minIndex.size()-1));

                // regress score on pulse interval, using only points within two standard deviations
                double nInPool = 0;
                double avDist = 0;
                double avSco = 0;
                for(Double d3 : scorekeys){

                  double score3 = d3;
                  // nextp is at least 1 for every stored score, so dist, the spacing from the
                  // previous minimum to this pulse's minimum, always exists.
                  int nextp = scores.get(score3);

                  if (nextp>0){
                      double t1 = minIndex.get(nextp);
                      double t2 = minIndex.get(nextp-1);
                      double dist = t1 - t2;

                      // A point joins the pool only when both its score and its spacing lie within
                      // two standard deviations and its score exceeds 0.2.
                      if (Math.abs(score3-average)<errorsqr*2.0&&Math.abs(dist-average2)<errorsqr2*2.0&&score3>.2){
                          avDist+=dist;
                          avSco+=score3;
                          nInPool++;
                      }
                  }
                }
                if(nInPool>0){
                    avDist = avDist/nInPool;
                    avSco = avSco/nInPool;
                }
                double tzsq = 0;
                double tsq = 0;
              for(Double score3 : scorekeys){
                      int nextp = scores.get(score3);
                      if (nextp>0){
                          double t1 = minIndex.get(nextp);
                          double t2 = minIndex.get(nextp-1);
                          double dist = t1 - t2;

                          if (Math.abs(score3-average)<errorsqr*2.0&&Math.abs(dist-average2)<errorsqr2*2.0&&score3>.2){
                              tzsq += (score3-avSco)*(dist-avDist);
                              tsq += (dist-avDist)*(dist-avDist);
                          }
                      }
              }
              // Least-squares slope of score against spacing over the same pool; when tsq is zero,
              // including an empty pool, the trimmed mean stands.
              if(tsq!=0){
                  double b = tzsq/tsq;
                  // Clamps the slope to ±0.001, so 0.002 becomes 0.001.
                  if (b>.001)b = .001;
                  if (b<-.001)b = -.001;
                  double rho = avSco - b*avDist;
                  // Evaluates the fitted line at a spacing of 1200/7 ≈ 171.4 samples, where
                  // 12000/spacing equals 70.
                  reflectedIndex = 1200.0/7.0*b + rho;
              }

              // Linear mapping on 0.442..0.6594, which covers ages 27 to 65; an index of 0.5 gives
              // 0.2125/0.005722 ≈ 37.1.
              if (reflectedIndex>=.442&&reflectedIndex<=.65940){
                PhysAge = (reflectedIndex-.2875)/.005722;
              }
              else{
              // invert the cubic age curve: whole years first, then tenths
              double age = 10;
              // The curve is about 0.139 at age 10, and the whole-year steps stop at the first age
              // whose value reaches the index, or at 90.
              double yage = Math.pow(10,3)*6.905e-6 + Math.pow(10,2)*-9.218e-4 + 10*.04438 + -0.2195;
              while ((yage<reflectedIndex)&&age<90)
              {
                age += 1;
                yage = Math.pow(age,3)*6.905e-6 + Math.pow(age,2)*-9.218e-4 + age*.04438 + -0.2195;
              }
              // Backs up one year and steps by tenths; subtracting 0.1 at the end gives the last
              // tenth before the curve reaches the index, and an index at or below the curve's
              // value at 9 leaves 8.9, later raised to 18.
              double age2 = age-1;
              PhysAge = age2;
              double yage2 = Math.pow(age2,3)*6.905e-6 + Math.pow(age2,2)*-9.218e-4 + age2*.04438 + -0.2195;
              while ((yage2<reflectedIndex)&&age2<PhysAge+1)
              {
                age2 += .1;
                yage2 = Math.pow(age2,3)*6.905e-6 + Math.pow(age2,2)*-9.218e-4 + age2*.04438 + -0.2195;
              }

              PhysAge = age2-0.1;
          }

          // Both mapping paths share this clamp; age 40 then gives 4.5826*e^0.468 ≈ 7.32.
          if (PhysAge<18) PhysAge = 18;
          if (PhysAge>90) PhysAge = 90;

          AOPWV = 4.5826*Math.exp(PhysAge*0.0117);
          }
          else if (scorekeys.size()>0){
              // With two scores score50 is 1, so here too the median pulse is the one with the
              // smaller score, and the index is the plain mean.
              int median = 0;
              k = 0;
              Iterator<Double> iter = scorekeys.iterator();
              while(iter.hasNext()){
                  double v = iter.next();
                  k++;
                  // With a single score, score50 is 0 and that score is the median.
                  if (k==Math.max(score50, 1)){
                      median = scores.get(v);

                  }
                  // i was reset to 0 before the branch, so it counts just the one or two scores.
                  reflectedIndex += v;
                  i++;
              }
              reflectedIndex = reflectedIndex/i;
              startPulse = minIndex.get(median);
              endPulse = minIndex.get(median+1);

              // Same linear mapping and cubic inversion as the branch above.
              if (reflectedIndex>=.442&&reflectedIndex<=0.65940){
                PhysAge = (reflectedIndex-.2875)/0.005722;
              }
              else{
                // invert the cubic age curve: whole years first, then tenths
                double age = 10;
                double yage = Math.pow(10,3)*6.905e-6 + Math.pow(10,2)*-9.218e-4 + 10*.04438 + -0.2195;
                while ((yage<reflectedIndex)&&age<90)
                {
                    age += 1;
                    yage = Math.pow(age,3)*6.905e-6 + Math.pow(age,2)*-9.218e-4 + age*.04438 + -0.2195;
                }

                double age2 = age-1;
                PhysAge = age2;
                double yage2 = Math.pow(age2,3)*6.905e-6 + Math.pow(age2,2)*-9.218e-4 + age2*.04438 + -0.2195;
                while ((yage2<reflectedIndex)&&age2<PhysAge+1)
                {
                    age2 += .1;
                    yage2 = Math.pow(age2,3)*6.905e-6 + Math.pow(age2,2)*-9.218e-4 + age2*.04438 + -0.2195;
                }
                PhysAge = age2-0.1;
            }
            AOPWV = reflectedIndex*17.43-0.1714;

            if (PhysAge<18) PhysAge = 18;
            if (PhysAge>90) PhysAge = 90;

            // This branch uses its own constants: age 40 gives 5.773*e^0.388 ≈ 8.51.
            AOPWV = 5.773*Math.exp(PhysAge*0.0097);

        }

        // The landmark list covers every accepted pulse, whether or not it joined the pool; with
        // no stored score the index, pulse and age fields keep their earlier values.
        return maxIndex;
    }

  /**
   * Only the (m=2, ld=1) and (m=6, ld=0) pairs set weights, and any other pair leaves them all
   * zero so the result is zeros; the tables assume nL=nR=6, and slot 0 of c and index is unused.
   */
  double[] smoothSavGol(double y[], int nData, int nL, int nR, int m, int ld)
  {
    double[] d = new double[nData];
    int i, j, mm;

    // Sample offsets for each coefficient
    int nTerms = nL + nR + 1;
    double[] c = new double[nTerms+1];
    int[] index = new int[nTerms+1];

    // index maps weight slot j to a sample offset: slot 1 is 0, slots 2..7 are -1..-6, and slots
    // 8..13 are +6..+1.
    index[1] = 0;
    for (i = 2, mm = 3; i <= nL + 1; i++, mm += 2) index[i] = i - mm;
    for (i = nL + 2, mm = 2; i <= nTerms; i++, mm += 2) index[i] = i - mm;

    if (m==2 && ld==1) //1st Derivative
    {
      c[0]=0;
      c[1]=0;
      c[2]=-0.005494505494505495;
      c[3]=-0.01098901098901099;
      c[4]=-0.016483516483516484;
      c[5]=-0.02197802197802198;
      c[6]=-0.027472527472527476;
      c[7]=-0.03296703296703297;
      // Positive offsets take the negated weights of the matching negative offsets, so the kernel
      // is antisymmetric and a constant signal gives zero.
      c[8]=-(-0.03296703296703297);
      c[9]=-(-0.027472527472527476);
      c[10]=-(-0.02197802197802198);
      c[11]=-(-0.016483516483516484);
      c[12]=-(-0.01098901098901099);
      c[13]=-(-0.005494505494505495);
    }

    // Smoothing coefficients (order 6)
    if (m==6 && ld==0)
    {
      c[0]=0.0;
      // c[1] is the centre weight and the table mirrors about it, with c[2] and c[13] as the ±1
      // weights.
      c[1]=0.39106713719717767;
      c[2]=0.3031024702851382;
      c[3]=0.09850830284266474;
      c[4]=-0.07577561757129185;
      c[5]=-0.07804888609842475;
      c[6]=0.07335079780901133;
      c[7]=-0.016670635865684957;
      c[8]=-0.016670635865684957;
      c[9]=0.07335079780901133;
      c[10]=-0.07804888609842475;
      c[11]=-0.07577561757129185;
      c[12]=0.09850830284266474;
      c[13]=0.3031024702851382;
    }

    for(i=0;i<nData;i++)
    {
      d[i]=0.0;
      for(j=1;j<=nTerms;j++)
      {
        // Out-of-range neighbours are skipped without rescaling, so at i=0 only offsets 0..+6
        // contribute.
        if((i+index[j])<0 || (i+index[j])>=nData) continue;
        d[i] += c[j]*y[i+index[j]];
      }
    }

    return d;
  }
}

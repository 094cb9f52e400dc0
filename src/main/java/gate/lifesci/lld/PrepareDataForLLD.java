package gate.lifesci.lld;

import gate.lifesci.Constants;
import gate.lifesci.mimir.Gene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**Class for preparing data to upload in LLD*/
public class PrepareDataForLLD {


    /**
     * Chromosome names are interned because one Snp is created per line of a large file and most
     * share a few chromosome values.
     */
    public static class Snp{
        public String id ;
        public int position;
        String chr;

        /**
         * Marks that the location triple has been written, so a snp matched by several genes gets
         * only one location statement.
         */
        boolean statementAdded = false;

        public Snp(String sid, int pos, String chr){
            this.id = sid;
            this.position = pos;
            this.chr = chr.intern();
        }
    }

    public static final String HAS_LOCATION_PREDICATE = "http://linkedlifedata.com/resource/hapmap/hasLocation";

    public static void main(String args[]) throws IOException{
        File gwasDir = new File(args[0]);
        File version37Dir = new File(gwasDir, "version37");
        File geneFile = new File(version37Dir, "Genes_chr_pos_ref37_1_GRCh37.csv");
        File snpFile = new File(version37Dir, "SNPs_chr_pos_ref37_1_GRCh37.csv");
        File mimirIndicesDir = new File(gwasDir, "mimir-indices");
        File medlineIndexDir = new File(mimirIndicesDir,Constants.MEDLINE_INDEX_DIR_NAME);
        File rifIndexDir = new File(mimirIndicesDir, Constants.RIF_INDEX_DIR_NAME);
        File[] indexDirs = {medlineIndexDir, rifIndexDir};
        File outputNTFile = new File(version37Dir, "snp-statements-for-lld.nt");
        prepareDataForLLD(geneFile,snpFile, indexDirs, outputNTFile);
    }

    /**
     * Writes n-triples linking snps to the indexed genes they belong to or lie near, plus snp locations.
     * @param geneFile csv file with chromosome, gene start, gene end and gene id
     * @param snpFile csv file with snp id, chromosome and position
     * @param indexDirs index directories holding the doc id to doc title maps
     * @param outputNTFile file the statements are written to
     */
    public static void prepareDataForLLD(File geneFile, File snpFile, File[] indexDirs, File outputNTFile) throws IOException{

        Set<String> indexedGeneIds = new HashSet<String>();
        //first of all identify all the indexed entrez gene ids
        for(File indexDir : indexDirs){
            //first read the docIdToDocTitle file
            File geneInfoFile = new File(indexDir,Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME);
            BufferedReader br = new BufferedReader(new FileReader(geneInfoFile));
            String line = br.readLine();
            while(line != null){
                if(line.startsWith("#")){
                    line = br.readLine();
                    continue;
                }
                // The gene id is the text before the first '.', e.g. "1234.5" gives "1234"; a
                // non-comment line without a '.' throws.
                indexedGeneIds.add(line.substring(0,line.indexOf('.')));
                line = br.readLine();
            }
            br.close();

        }


        //read the gene file and collect all the genes in a chr2gene hash map
        Map<String,SortedSet<Gene>> chr2geneMap = new HashMap<String, SortedSet<Gene>>();

        System.out.println("# Reading geneFile");
        BufferedReader br = new BufferedReader(new FileReader(geneFile));
        String line = br.readLine();
        while(line != null){
            line = line.trim();
            if(line.startsWith("#")){
                line = br.readLine();
                continue;
            }
            String [] words = line.split(",");
            String chr = words[0];
            int gs = Integer.parseInt(words[1]);
            int ge = Integer.parseInt(words[2]);
            String gid = words[3];
            // Only genes seen in an index are kept, so chromosomes with no indexed gene get no
            // output at all.
            if(indexedGeneIds.contains(gid)){//no point to store gene info if it is not indexed and hence not of interest
                Gene g = new Gene(gid, gs, ge, chr);
                SortedSet<Gene> genes = chr2geneMap.get(g.getChr());
                if(genes == null){
                    genes = new TreeSet<Gene>(new Comparator<Gene>() {
                        public int compare(Gene g1, Gene g2) {
                            // Genes are ordered by start, then end. Two genes with equal start and
                            // end compare as equal, so the TreeSet keeps only the first of them.
                            if((g1.getStart() - g2.getStart()) == 0){
                                return g1.getEnd() - g2.getEnd();
                            }
                            return g1.getStart() - g2.getStart();
                        }
                    });
                    chr2geneMap.put(g.getChr(), genes);
                }
                genes.add(g);
            }
            line = br.readLine();
        }
        br.close();

        //write all statements in the output file
        BufferedWriter ntFileWriter = new BufferedWriter(new FileWriter(outputNTFile));

        // The snp file is read again once for each chromosome, so only that chromosome's snps are
        // held in memory at any time.
        for(String chr : chr2geneMap.keySet()){

            System.out.println("#Collecting snp data");
            List<Snp> snps = new ArrayList<Snp>();
            //read all the snps
            BufferedReader bufIn = new BufferedReader(new FileReader(snpFile));
            line = bufIn.readLine();
            while(line != null){
                if(line.startsWith("#")){
                    line = bufIn.readLine();
                    continue;
                }
                String[] fields = line.split(",");
                // Lines that do not have exactly three fields are skipped silently; a non-numeric
                // position still throws.
                if(fields.length !=3){
                    line = bufIn.readLine();
                    continue;
                }
                String sid = fields[0];
                String chr1 = fields[1];
                int position = Integer.parseInt(fields[2]);
                if(!chr.equals(chr1)){
                    line = bufIn.readLine();
                    continue;
                }

                Snp s = new Snp(sid,position,chr);
                snps.add(s);
                line = bufIn.readLine();
            }
            bufIn.close();

            //sort the snps
            System.out.println("sorting snps");
            // The snps must be sorted by position for the sliding scan below to stop early and
            // resume correctly.
            Collections.sort(snps, new Comparator<Snp>() {
                public int compare(Snp s1, Snp s2) {
                    return s1.position - s2.position;
                }
            });

            //now add the strings in the file and generate the statements
            System.out.println("Adding snps for the chromoson:"+chr + " #no of snps:"+snps.size());
            SortedSet<Gene> genes = chr2geneMap.get(chr);
            int geneCounter = 0;
            int geneSize = genes.size();
            // This is the index of the first snp that matched the previous gene. Genes come in
            // ascending start order, so earlier snps are not examined again.
            int snpPosition = 0;
            for(Gene g : genes){
                geneCounter++;
                if(geneCounter % 100 == 0){
                    System.out.println("\t progress:"+(geneCounter * 100 / geneSize)  + "%");
                }
                boolean updateSnpPosition = true;
                boolean terminate = false;
                // A snp is written if it lies inside the gene or within NEIGHBOUR_WINDOW of either
                // end. For a gene spanning 1000000 to 1002000, positions 950000 to 1052000 match.
                for(int m =snpPosition;m<snps.size() && !terminate;m++){
                    Snp s = snps.get(m);
                    boolean shouldAdd =false;
                    if(s.position >=g.getStart() && s.position <=g.getEnd()){//s lie between start and end
                        shouldAdd = true;
                        // Only the first matching snp moves the resume point, so a gene's scan
                        // starts where the previous gene's matches began.
                        if(updateSnpPosition){
                            updateSnpPosition = false;
                            snpPosition = m;
                        }
                    }
                    if(!shouldAdd && s.position < g.getStart()){
                        int diff = g.getStart() - s.position;
                        if(diff <=Constants.NEIGHBOUR_WINDOW ){
                            shouldAdd = true;
                            if(updateSnpPosition){
                                updateSnpPosition = false;
                                snpPosition = m;
                            }
                        }
                    }
                    if(!shouldAdd && s.position > g.getEnd()){
                        int diff = s.position - g.getEnd();
                        if(diff <=Constants.NEIGHBOUR_WINDOW){
                            shouldAdd = true;
                            if(updateSnpPosition){
                                updateSnpPosition = false;
                                snpPosition = m;
                            }
                        }else{//if the diff is greater than the window and its greater than end then we should not consider any other snp
                            // The snps are sorted, so once one lies more than the window past the
                            // gene end, none after it can match this gene.
                            terminate = true;
                        }
                    }
                    if(shouldAdd){//add the snp to the gene and write the ntstring in the file
                        String belongsToGeneStatement = "<" + Constants.SNP_NS +s.id + "> <" + Constants.SNP_BELONGS_TO_GENE_PREDICATE +"> <"+Constants.GENE_NS +g.getId()+">.";
                        ntFileWriter.write(belongsToGeneStatement);
                        ntFileWriter.newLine();
                        if(!s.statementAdded){
                            s.statementAdded = true;
                            String hasLocationStatement = "<" + Constants.SNP_NS + s.id + "> <" + PrepareDataForLLD.HAS_LOCATION_PREDICATE + "> \""+s.position +"\" .";
                            ntFileWriter.write(hasLocationStatement);
                            ntFileWriter.newLine();
                        }
                        // Output is flushed after every match, so everything written so far stays
                        // in the file if a later step fails.
                        ntFileWriter.flush();
                    }
                }
            }
        }

        ntFileWriter.close();
        System.out.println("#Nt file created successfully");
    }
}

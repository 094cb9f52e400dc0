/*
 * Turns gzipped MEDLINE XML dumps and a tab-separated gene-to-PubMed table into per-gene abstract
 * files, per-article date and title tables, and a gene name table. Each method first reads the
 * table, skipping lines that start with "#", and takes column 0 as a gene id and column 1 as a
 * PubMed id. The two MEDLINE methods scan each ".gz" file line by line and match tags only at the
 * very start of a line. They treat "</MedlineCitation>" as the end of a record, where output is
 * written and per-record state is reset. collectGeneNames instead asks a SPARQL repository for
 * each gene's official name, and main runs only that step.
 */
package gate.lifesci.lld;

import info.aduna.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.http.HTTPRepository;

/**
 * Holds only static steps that share no fields; each opens its own readers and writers.
 */
public class Utils {

	/**
	 * Writes one small XML file per gene and article pair, for every article with a non-empty
	 * abstract and at least one linked gene, so an article linked to three genes yields three
	 * files with the same title and abstract.
	 */
	public static void medlineAbstractsToFiles(File medlineDir,
			File gene2pubmedFile, File outputFolder) throws Exception {
		// Only names ending ".gz" are read, in whatever order listFiles returns, and subfolders
		// are not searched.
		File[] files = medlineDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.getAbsolutePath().endsWith(".gz")) {
					return true;
				}
				return false;
			}
		});

		// Maps a PubMed id to every gene id linked to it; a repeated row adds nothing because the
		// set drops duplicates.
		Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();

		BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("#")) {
				line = br.readLine();
				continue;
			}
			String[] vals = line.split("\t");
			Set<String> geneIds = pmIdsToGeneIds.get(vals[1]);
			if (geneIds == null) {
				geneIds = new HashSet<String>();
				pmIdsToGeneIds.put(vals[1], geneIds);
			}
			geneIds.add(vals[0]);
			line = br.readLine();
		}
		br.close();
		int fileCounter = 0;
		// Folders are named after the running counter: folder "0" is made before any file and
		// takes files 1 to 1199, then folder "1200" takes 1200 to 2399, and so on.
		File tmpFolder = new File(outputFolder, "" + fileCounter);
		tmpFolder.mkdirs();
		for (int i = 0; i < files.length; i++) {

			// The printed index is zero-based, so the last of 10 archives prints 9/10.
			System.out.println("#Processing the zip archive :" + i + "/"
					+ files.length);

			File f = files[i];

			GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));

			BufferedReader bufIn = new BufferedReader(new InputStreamReader(
					gzIn, "UTF-8"));

			try {
				String abs = "";
				String pmid = "";
				String title = "";
				line = bufIn.readLine();
				boolean firstPmid = true;
				while (line != null) {
					// Abstract and title are taken only when the opening and closing tags share
					// one line, cutting 14 characters from the front and 15 from the end; if a
					// record has several AbstractText lines, the last one wins.
					if (line.startsWith("<AbstractText>")) {
						abs = line.substring(14, line.length() - 15).trim();
					} else if (line.startsWith("<ArticleTitle>")) {
						title = line.substring(14, line.length() - 15).trim();
					} else if (firstPmid && line.startsWith("<PMID>")) {
						// 6 = <PMID>.length
						// 7 = </PMID>.length
						// Do not read further Pmids when not needed
						firstPmid = false;
						pmid = line.substring(6, line.length() - 7).trim();
					} else if (line.startsWith("</MedlineCitation>")) {
						// Articles whose PubMed id is absent from the gene table, or whose
						// abstract is blank, produce no file.
						if (pmIdsToGeneIds.containsKey(pmid)
								&& abs.trim().length() != 0) {

							Set<String> geneIds = pmIdsToGeneIds.get(pmid);
							for (String geneId : geneIds) {

								// make sure to create a new folder and copy all
								// the files into it, every 1200 files.
								fileCounter++;
								if (fileCounter % 1200 == 0) {
									tmpFolder = new File(outputFolder, ""
											+ fileCounter);
									tmpFolder.mkdirs();
								}
								// The name is gene id, dot, PubMed id, ".xml", so the same pair
								// seen again while the same folder is current overwrites the
								// earlier file.
								File fileToIndex = new File(tmpFolder, geneId
										+ "." + pmid + ".xml");

								BufferedWriter bw = new BufferedWriter(
										new OutputStreamWriter(
												new FileOutputStream(
														fileToIndex), "UTF-8"));
								bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
								bw.newLine();
								// Gene and PubMed ids go into attributes as they are, while title
								// and abstract pass through XMLUtil.escapeText; the abstract
								// follows the Title element as bare text.
								bw.write("<MedlineAbstract geneId=\"" + geneId
										+ "\" pubMedId=\"" + pmid + "\">");
								bw.write("<Title>" + XMLUtil.escapeText(title)
										+ "</Title>");
								bw.write(XMLUtil.escapeText(abs));
								bw.newLine();
								bw.write("</MedlineAbstract>");
								bw.flush();
								bw.close();
							}
						}

						// Clears the per-citation state at every closing tag so that a citation
						// with no abstract or title never reuses the previous one.
						abs = "";
						title = "";
						pmid = "";
						firstPmid = true;
					}
					line = bufIn.readLine();
				}
			} finally {
				bufIn.close();
				gzIn.close();
			}
		}

	}

	/**
	 * For each article linked to a gene with at least one year in its DateCreated or PubDate
	 * block, writes "pmid<TAB>yyyymmdd" using the earlier of the two dates, plus "pmid<TAB>title"
	 * when a title line was seen.
	 */
	public static void pubmed2metadata(File medlineDir, File gene2pubmedFile,
			File pubmedToDateFile, File pubmedToTitleFile) throws Exception {
		File[] files = medlineDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.getAbsolutePath().endsWith(".gz")) {
					return true;
				}
				return false;
			}
		});

		Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();

		BufferedWriter p2dwriter = new BufferedWriter(new FileWriter(
				pubmedToDateFile));
		BufferedWriter p2twriter = new BufferedWriter(new FileWriter(
				pubmedToTitleFile));

		BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("#")) {
				line = br.readLine();
				continue;
			}
			// Splits on runs of tabs, so empty columns between tabs are skipped here, unlike the
			// other two methods.
			String[] vals = line.split("[\t]+");
			String pmid = vals[1];
			String geneid = vals[0];
			Set<String> geneIds = pmIdsToGeneIds.get(pmid);
			if (geneIds == null) {
				geneIds = new HashSet<String>();
				pmIdsToGeneIds.put(pmid, geneIds);
			}
			geneIds.add(geneid);
			line = br.readLine();
		}
		br.close();
		for (int i = 0; i < files.length; i++) {

			System.out.println("#Processing the zip archive :" + i + "/"
					+ files.length);

			File f = files[i];

			GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));

			BufferedReader bufIn = new BufferedReader(new InputStreamReader(
					gzIn, "UTF-8"));

			try {
				String pmid = "";
				String title = null;
				line = bufIn.readLine();
				boolean firstPmid = true;

				// indicator to see if this is created date or a Pub Date
				boolean created = false;
				boolean pmdate = false;
				// -1 means not yet seen; each field keeps the first value found in its block for
				// the current citation.
				int cyear = -1, cmon = -1, cday = -1, pyear = -1, pmon = -1, pday = -1;
				while (line != null) {
					// Only the first PMID line of a citation is used; later ones in the same
					// record are ignored until the reset at the closing tag.
					if (firstPmid && line.startsWith("<PMID>")) {
						firstPmid = false;
						pmid = line.substring(6, line.length() - 7).trim();
					} else if (line.startsWith("<DateCreated>")) {
						created = true;
						pmdate = false;
					} else if (line.startsWith("<PubDate>")) {
						pmdate = true;
						created = false;
					} else if (line.startsWith("<Year>")) {
						// Year.length is 6
						if ((created && cyear == -1)
								|| (pmdate && pyear == -1)) {
							// The value runs from after "<Year>" to the next '<', so
							// "<Year>2003</Year>" gives 2003; non-numeric text throws
							// NumberFormatException, which ends the method after the finally block
							// closes this archive.
							int year = Integer.parseInt(line.substring(6,
									line.indexOf('<', 6)));
							if (created) {
								cyear = year;
							} else if (pmdate) {
								pyear = year;
							}
						}
					} else if (line.startsWith("<Month>")) {
						// month.length is 7(incl <>)
						if ((created && cmon == -1) || (pmdate && pmon == -1)) {
							String months = line.substring(7,
									line.indexOf('<', 7)).toLowerCase();
							int monthi = 0;
							// Months are matched by prefix in this order; "ma" alone cannot tell
							// March from May, which is why "mar" and "may" are checked in full.
							// Any other text is taken as a 1-based number, so text that is neither
							// a month name nor a number throws NumberFormatException.
							if (months.startsWith("ja")) {
								monthi = 1;
							} else if (months.startsWith("f")) {
								monthi = 2;
							} else if (months.startsWith("mar")) {
								monthi = 3;
							} else if (months.startsWith("ap")) {
								monthi = 4;
							} else if (months.startsWith("may")) {
								monthi = 5;
							} else if (months.startsWith("jun")) {
								monthi = 6;
							} else if (months.startsWith("jul")) {
								monthi = 7;
							} else if (months.startsWith("au")) {
								monthi = 8;
							} else if (months.startsWith("s")) {
								monthi = 9;
							} else if (months.startsWith("o")) {
								monthi = 10;
							} else if (months.startsWith("n")) {
								monthi = 11;
							} else if (months.startsWith("d")) {
								monthi = 12;
							} else {
								monthi = Integer.parseInt(months);
							}
							if (created) {
								cmon = monthi;
							} else if (pmdate) {
								pmon = monthi;
							}
						}
					} else if (line.startsWith("<Day>")) {
						// day.length is 5 (incl <>)
						if ((created && cday == -1) || (pmdate && pday == -1)) {
							int day = Integer.parseInt(line.substring(5,
									line.indexOf('<', 5)));
							if (created) {
								cday = day;
							} else if (pmdate) {
								pday = day;
							}
						}
					} else if (line.startsWith("<ArticleTitle>")) {
						// 14 = <ArticleTitle>.length, 15 = </ArticleTitle>.length
						title = line.substring(14,
								Math.max(14, line.length() - 15)).trim();
					} else if (line.startsWith("</MedlineCitation>")) {
						// A record is written only when its PubMed id is in the gene table and at
						// least one of the two years was found.
						if (pmIdsToGeneIds.containsKey(pmid)
								&& (!(cyear == -1 && pyear == -1))) {

							// When only one year is known, the other becomes Integer.MAX_VALUE so
							// the comparison below picks the known date: created 2004 with no
							// PubDate year takes the created branch.
							if (cyear != -1 && pyear == -1) {

								pyear = Integer.MAX_VALUE;
							} else if (cyear == -1 && pyear != -1) {

								cyear = Integer.MAX_VALUE;
							}

							String monthToUse = null;
							String dayToUse = null;
							String yearToUse = null;
							// The earlier year wins and a missing month or day becomes 1, so
							// created 2004 month 3 against published 2005 gives "20040301".
							if (cyear < pyear) {

								// Use created date
								if (cmon == -1) {

									cmon = 1;
								}
								if (cday == -1) {

									cday = 1;
								}
								yearToUse = "" + cyear;
								monthToUse = "" + cmon;
								dayToUse = "" + cday;
							} else if (cyear > pyear) {

								// Publish Date
								if (pmon == -1) {

									pmon = 1;
								}
								if (pday == -1) {

									pday = 1;
								}
								yearToUse = "" + pyear;
								monthToUse = "" + pmon;
								dayToUse = "" + pday;
							} else {

								// The years are equal, so the earlier known month decides. If the months
								// are also equal, neither branch below runs and the created month
								// and day are kept.
								int mon = cmon;
								int day = cday;
								if (pmon == -1) {

									// cyear = pyear
									// use created date info
									mon = cmon;
									day = cday;
								} else if (pmon < cmon || cmon == -1) {

									mon = pmon;
									day = (pday == -1) ? 1 : pday;
								} else if (pmon > cmon) {

									mon = cmon;
									day = cday;
								}
								if (mon == -1) {

									mon = 1;
								}
								if (day == -1) {
									day = 1;
								}

								// The two years are equal here, so either one gives the year.
								yearToUse = "" + cyear;
								monthToUse = "" + mon;
								dayToUse = "" + day;
							}

							// Pads a single digit to two, so that year 2003, month 5, day 7 gives
							// "20030507". Months run from 01 to 12.
							if (monthToUse.length() == 1) {

								monthToUse = "0" + monthToUse;
							}
							if (dayToUse.length() == 1) {

								dayToUse = "0" + dayToUse;
							}
							String date = yearToUse + monthToUse + dayToUse;
							// Each row is flushed at once, so rows written before a failure stay
							// in the file.
							p2dwriter.write(pmid + "\t" + date);
							p2dwriter.newLine();

							p2dwriter.flush();

							// A title row is written only for articles that got a date row and had
							// an ArticleTitle line, and the title may be empty.
							if (title != null) {
								p2twriter.write(pmid + "\t" + title);
								p2twriter.newLine();
								p2twriter.flush();
							}
						}

						// Clears all per-citation state so no value carries into the next record.
						pmid = "";
						firstPmid = true;
						created = false;
						pmdate = false;
						cyear = -1;
						cmon = -1;
						cday = -1;
						pyear = -1;
						pmon = -1;
						pday = -1;
						title = null;
					} else {
						created = false;
						pmdate = false;
					}
					line = bufIn.readLine();
				}
			} finally {
				bufIn.close();
				gzIn.close();
			}
		}
		p2dwriter.close();
		p2twriter.close();
	}

	/**
	 * Writes "geneid<TAB>name" for each distinct gene id in the table, or "Unknown" when the query
	 * returns no row; rows follow HashSet iteration order, not file order.
	 */
	public static void collectGeneNames(File gene2pubmedFile, File outputFile)
			throws Exception {
		Set<String> geneIds = new HashSet<String>();
		BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("#")) {
				line = br.readLine();
				continue;
			}
			String[] vals = line.split("\t");
			geneIds.add(vals[0]);
			line = br.readLine();
		}
		br.close();

		BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
		// The endpoint comes from the system property "bk.endpoint" when set, and the repository
		// id is "owlim".
		HTTPRepository myRepository = new HTTPRepository(
				System.getProperty("bk.endpoint", "http://linkedlifedata.com"), "owlim");
		myRepository.setUsernameAndPassword("USERNAME", "PASSWORD");

		RepositoryConnection connection = myRepository.getConnection();
		connection.setAutoCommit(false);

		// Runs one query per gene id, with the id pasted into the resource IRI; only the first
		// binding is read when several names come back.
		for (String geneid : geneIds) {
			String query = "PREFIX entrezgene: <http://linkedlifedata.com/resource/entrezgene/>\n"
					+ "SELECT ?n\n"
					+ "WHERE {\n"
					+ "<http://linkedlifedata.com/resource/entrezgene/id/"
					+ geneid + "> entrezgene:officialName ?n .\n" + "}";
			System.out.println(query);
			TupleQueryResult result = connection.prepareTupleQuery(
					QueryLanguage.SPARQL, query).evaluate();
			if (result.hasNext()) {
				BindingSet bset = result.next();
				String name = bset.getValue("n").stringValue();
				bw.write(geneid + "\t" + name);
				bw.newLine();
			} else {
				bw.write(geneid + "\tUnknown");
				bw.newLine();
			}
			// Each result is closed before the next query, and the per-gene flush keeps finished
			// rows if a later query fails.
			result.close();
			bw.flush();
		}
		connection.close();
		myRepository.shutDown();
		bw.close();
	}

	/**
	 * args[0] is the gene-to-PubMed table and args[1] the output file; the two MEDLINE steps are
	 * not run from here.
	 */
	public static void main(String[] args) throws Exception {
		collectGeneNames(new File(args[0]), new File(args[1]));
	}
}

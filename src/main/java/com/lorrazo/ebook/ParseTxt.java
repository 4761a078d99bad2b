/*
 * Turns a plain-text novel into chapters. readTXT takes the first line as the title, kept in the
 * static txttitle, and puts every later line, each ending in "\n", into a single chapter with
 * playOrder 1. The instance methods scan single lines for a bracketed title, an author after 作者
 * and a colon, or chapter headings, and record heading candidates with their line numbers.
 * chapterContent copies a range of lines from the static ARTICLE list into the static HM_CONTENT
 * map, so both are shared by all instances.
 */
package com.lorrazo.ebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ParseTxt {

	static ArrayList<String> ARTICLE = new ArrayList<String>();
	static HashMap<String, String[]> HM_CONTENT = new HashMap<String, String[]>();
	/*程序中所用到的变量*/
	public static String txttitle = null;
	ArrayList<String> p_chapter = new ArrayList<String>();// 可能是章节的行
	ArrayList<Integer> p_chapternum = new ArrayList<Integer>();// 可能是章节的行号
	ArrayList<String> chapter = new ArrayList<String>();// 章节名字
	ArrayList<Integer> chapter_num = new ArrayList<Integer>();// 章节行号
	String txtauthor = null;// 作者
	
	public ParseTxt() {
		
	}

	/**
	 * 读取TXT小说
	 * 
	 * @param filePath
	 * @return
	 */
	
	public static ArrayList<XPSBookChapter> readTXT(String filePath) {
		
		
		// Returns null if the file does not exist, and an empty list if reading fails before the
		// chapter is added.
		ArrayList<XPSBookChapter> chapterlist = null;
		File f = new File(filePath);
		if(f.exists()){
		chapterlist = new ArrayList<XPSBookChapter>();
		
		
			
			XPSBookChapter ec = new XPSBookChapter("",1,"",null);
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			try {

				fileReader = new FileReader(filePath);
				bufferedReader = new BufferedReader(fileReader);
				txttitle = bufferedReader.readLine();//第一行默认为标题
				StringBuffer lines = new StringBuffer();
				String content = null;
				while((content = bufferedReader.readLine())!=null){
					lines.append(content+"\n");
				}
				ec.lines = lines.toString();
				chapterlist.add(ec);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				}
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				}
			}
		}

		return chapterlist;
	}

	/**
	 * 切割《》号内部的文字
	 * 
	 * @param linecontent
	 * @return
	 */
	public String seekInfo(String linecontent) {
		// Returns the text between the first opening 《 or < and the next closing 》 or >, so
		// "书名《三体》" gives "三体". Returns null when no closed pair follows; an opener in the last
		// position is never examined.
		String title = null;
		int found = 0;
		for (int i = 0; i < linecontent.length() - 1; i++) {
			if ("《".equals(String.valueOf(linecontent.charAt(i))) || "<".equals(String.valueOf(linecontent.charAt(i)))) {
				for (int j = i + 1; j < linecontent.length(); j++) {
					if ("》".equals(String.valueOf(linecontent.charAt(j))) || ">".equals(String.valueOf(linecontent.charAt(j)))) {
						title = linecontent.substring(i + 1, j);
						found = 1;
						break;
					}
				}
				if (found == 1) {
					break;
				}
			}
		}
		return title;
	}

	public String seekAuthor(String linecontent) {
		// Returns everything after 作者 plus an ASCII or full-width colon, so "作者：刘慈欣" gives "刘慈欣".
		// The loop bound needs at least one character after the colon, otherwise the result is
		// null.
		String author = null;
		for (int i = 0; i < linecontent.length() - 3; i++) {
			if ("作".equals(String.valueOf(linecontent.charAt(i)))
					&& "者".equals(String.valueOf(linecontent.charAt(i + 1)))
					&& (":".equals(String.valueOf(linecontent.charAt(i + 2))) || "：".equals(String.valueOf(linecontent.charAt(i + 2))))) {
				author = linecontent.substring(i + 3);
				break;
			}
		}
		return author;
	}

	/**
	 * 分章节的方法--筛选可能的章节行
	 * 
	 * @param num
	 * @param linecontent
	 */
	public void seekChapter(int num, String linecontent) {
		int found = 0;
		// m is the distance from 第 to 章, tried from 1 to 5: "第3章" matches at m = 2, "第十二章" at m = 3.
		// Lines with 楔子 or 引子 also match; lines of 20 or more characters never do.
		for (int m = 1; m <= 6; m++) {
			for (int i = 0; i < linecontent.length() - m; i++) {
				if ((("第".equals(linecontent.substring(i, i + 1)) && "章".equals(linecontent.substring(i + m, i + m + 1)) 
						|| "楔".equals(linecontent.substring(i, i + 1)) && "子".equals(linecontent.substring(i + 1, i + 2)) 
						|| "引".equals(linecontent.substring(i, i + 1)) && "子".equals(linecontent.substring(i + 1, i + 2)))) && linecontent.length() < 20) {
					// Candidates go into the two lists in step, so index k of p_chapter and index
					// k of p_chapternum describe the same line.
					p_chapter.add(linecontent);
					p_chapternum.add(num);
					found = 1;
					break;
				}
			}
			if (found == 1 || m == 5) {
				break;
			}
		}
	}

	public void chapterContent(String chapter_name ,int start, int end) {
		// start and end are inclusive indexes into ARTICLE, so start 3 and end 5 copy three lines.
		// A repeated chapter_name replaces the earlier array.
		String str[] = new String[end-start+1];
		for (int i = 0; start <= end; i++, start++) {
			str[i] = ARTICLE.get(start);
		}
		HM_CONTENT.put(chapter_name, str);
	}
}

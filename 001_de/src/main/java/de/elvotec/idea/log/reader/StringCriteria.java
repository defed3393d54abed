package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Klasse zum Suchen von matchenden Strings
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StringCriteria implements Criteria {
	
	private String wantedWord;

	/**
	 * Constructor
	 * 
	 * @param word String
	 */
	public StringCriteria(String word) {
		super();
		wantedWord = word;
	}
	
	/** 
	 * Matcht nur Logzeilen. Matcht "true", wenn der String in irgendeiner Spalte vorhanden ist 
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(TableLine line) {
		if (line instanceof LogLine) {
			
			// durchlaufe Spalten
			for (int index = 0; index < line.size(); index++) {
				String cell = ((LogLine) line).get(index);				
				// matchen auf best. Wort in dieser Spalte
				if (cell.indexOf(wantedWord) != -1) {
					return true;
				}
			}
			
			return false;
		}  else if (line instanceof CommentLine) {
			return false;
		}
		
		return false;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(String text) {
		if(text != null){
			return (text.indexOf(wantedWord) != -1);
		}else{
			return false;
		}
	}
	
	public String getWantedWord() {
		return wantedWord;
	}
	
	public void setWantedWord(String wantedWord) {
		this.wantedWord = wantedWord;
	}
	
}

package com.zoho.platformai.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Character trie built from a head node; only the head may insert or search.
 */
public class TrieNode {
	
	public class Result {
		
		private boolean isWord;
		private int startIndex;
		private int endIndex;
		
		private Result(boolean isWord, int startIndex, int endIndex) {
			this.isWord = isWord;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}

		public boolean isWord() {
			return isWord;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}
	}
	
	private Character value;
    /**
     * Keyed by the exact char, so matching is case-sensitive.
     */
    HashMap<Character, TrieNode> children = new HashMap<>();
    boolean isWord;
    boolean isHead;
    
    private TrieNode(Character value, boolean isWord) {
        this.value = value;
        this.isHead = false;
        this.isWord = isWord;
    }
    
    private TrieNode() {
    	
    }
    
    /**
     * create a head/starting node of Trie
     * @return
     */
    public static TrieNode createHead() {
    	TrieNode head = new TrieNode();
    	head.isHead = true;
    	return head;
    }
    
    /**
     * add word to the trie trie
     * @param str
     */
    public void insertWord(String str) {
    	if (!this.isHead) {
    		throw new UnsupportedOperationException("method can only be called for head node");
    	}
    	TrieNode node = this;
        // An empty string inserts nothing and marks no node as a word.
        for (int i = 0, strLength = str.length(); i < strLength; i++) {
            char c = str.charAt(i);
            boolean isLast = (strLength - 1) == i;
            if (node.children.containsKey(c)) {
                node = node.children.get(c);
                // Marks an existing prefix node as a word, e.g. inserting "ab" after "abc".
                if (isLast) {
                    node.isWord = true;
                }
            } else {
                TrieNode child_node = new TrieNode(c, isLast);
                node.children.put(c, child_node);
                node = child_node;
            }
        }
    }
    
    /**
     * find words from the string based on trie. [trie and trie.findWords should be used for finding all words in the string]
     * @param string
     * @return list of results with startIndex and endIndex
     */
    public List<Result> findWords(String string) {
    	if (!this.isHead) {
    		throw new UnsupportedOperationException("method can only be called for head node");
    	}
    	
    	TrieNode node = this;
    	int startIndex = 0;
    	List<Result> results = new ArrayList<>();
    	for (int i = 0, wordLength = string.length(); i < wordLength; i++) {
			char ch = string.charAt(i);
			if (node.children.containsKey(ch)) {
				node = node.children.get(ch);
				// Matches stop at the first, shortest word: with "a" and "ab" inserted, "ab"
				// yields only a match at 0..0 and the "b" then fails.
				if (node.isWord) {
					results.add(new Result(true, startIndex, i));
					node = this;
					startIndex = i+1;
				} else if ((wordLength-1) == i) {
					results.add(new Result(false, startIndex, -1));
				}
			} else {
				// A failed char resets to the head and starts the next match at it when a match was
				// under way, since it may itself begin a word, else after it; after a failure on the
				// last char from the head no reset is needed.
				if (node != this) {
					i--;
				}
				if ((wordLength-1) != i) {
					node = this;
					startIndex = i+1;
				}
			}
		}
    	
    	return results;
    }
}

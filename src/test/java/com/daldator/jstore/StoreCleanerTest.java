/*
 * Checks StoreCleaner on object graphs: writeStore with three docs that link in a cycle followed
 * by updateStore, and convertLang on a multilingual name. Doc is a minimal storable with a name, a
 * map of translated names and one link. cycle() gives the docs their ids by creating them in a
 * separate source store before it links them. The written log is checked as raw text lines and
 * again through a fresh Store.
 */
package com.daldator.jstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writing object graphs into a store with StoreCleaner.
 */
public class StoreCleanerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A storable with a link and a multilingual name. */
  public static class Doc extends BasicStorable {
    String name;

    HashMap<String, String> nameML;

    Doc link;

    public Doc() {
    }

    Doc(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public HashMap<String, String> getNameML() {
      return nameML;
    }
  }

  /** Docs a, b, c linked a -> b -> c -> a, stored first in a source store. */
  List<Storable> cycle() throws Exception {
    // With urid "src", creation order yields the ids src_1, src_2 and src_3, which the later
    // lookups rely on.
    Store source = new Store(new File(folder.getRoot(), "source.xml").getPath(), false, "src", true);
    source.addClassTag("doc", Doc.class);
    Doc a = new Doc("a");
    Doc b = new Doc("b");
    Doc c = new Doc("c");
    for (Doc doc : Arrays.asList(a, b, c)) {
      source.create(doc);
    }
    // The links are set after the three creates and form a cycle, so no write order can give every
    // link an already written target.
    a.link = b;
    b.link = c;
    c.link = a;
    return new ArrayList<Storable>(Arrays.asList(a, b, c));
  }

  @Test
  public void writesInReferenceOrderThenRestoresClearedLinks() throws Exception {
    String path = new File(folder.getRoot(), "target.xml").getPath();
    StoreCleaner cleaner = new StoreCleaner(path);
    cleaner.addClassTag("doc", Doc.class);
    List<Storable> docs = cycle();
    // Expected order: b comes first without its link, because c is not yet written. Then a follows
    // pointing at b (src_2), and c follows pointing at a (src_1).
    cleaner.writeStore(docs, true);

    List<String> lines = Files.readAllLines(new File(path).toPath());
    assertEquals(3, lines.size());
    assertTrue(lines.get(0).contains("name=\"b\"") && !lines.get(0).contains("link="));
    assertTrue(lines.get(1).contains("name=\"a\"") && lines.get(1).contains("link=\"src_2\""));
    assertTrue(lines.get(2).contains("name=\"c\"") && lines.get(2).contains("link=\"src_1\""));
    // writeStore also clears the pending link on the live object; docs.get(1) is b.
    assertNull("the link to an object not yet written is cleared", ((Doc) docs.get(1)).link);

    // updateStore appends one more entry, the fourth line, and that entry restores b's link to c.
    cleaner.updateStore();
    assertEquals(4, Files.readAllLines(new File(path).toPath()).size());
    Store store = new Store(path);
    store.addClassTag("doc", Doc.class);
    store.load();
    Doc a = (Doc) store.getStorable("src_1");
    Doc b = (Doc) store.getStorable("src_2");
    Doc c = (Doc) store.getStorable("src_3");
    assertSame(b, a.link);
    assertSame(c, b.link);
    assertSame(a, c.link);
  }

  @Test
  public void convertLangSwapsTheMainAndConvertedLanguage() throws Exception {
    // Main language fr and converted language en: an en translation replaces the plain name, the
    // old name moves under fr, and the en entry is removed.
    StoreCleaner cleaner = new StoreCleaner(new File(folder.getRoot(), "lang.xml").getPath(), null, false, true, "fr", "en");
    Doc doc = new Doc("Bonjour");
    doc.nameML = new HashMap<String, String>();
    doc.nameML.put("en", "Hello");
    cleaner.convertLang(doc);
    assertEquals("Hello", doc.getName());
    assertEquals("Bonjour", doc.nameML.get("fr"));
    assertFalse(doc.nameML.containsKey("en"));

    // Without an en translation nothing moves, and no fr entry is added.
    Doc untranslated = new Doc("Salut");
    untranslated.nameML = new HashMap<String, String>();
    cleaner.convertLang(untranslated);
    assertEquals("Salut", untranslated.getName());
    assertTrue(untranslated.nameML.isEmpty());
  }
}

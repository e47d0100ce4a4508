/*
 * Exercises query schemes on the aca_terminalcalwizards form. The tests save two schemes and move
 * the default flag between them, load a scheme back by a row click, and reset the form. They also
 * refuse a duplicate name and refuse a delete with no row selected.
 */
package kd.macc.aca.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.formplugin.Scripts;

class SchemeSettingPluginTest {

    @Test
    void schemesAreSavedMovedToDefaultAndPutBackIntoTheForm() {
        // Fast is saved with calcsize 3 and then Second with 5. Clicking row 1 of the scheme list
        // loads Fast back, and the reset follows.
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set calcsize 3", "set schemename_set Fast", "set isdefault_set true",
                "op savescheme", "set calcsize 5", "set schemename_set Second", "set isdefault_set true", "op savescheme",
                "show cad_query_scheme", "rowclick scheme_entry 1", "print calcsize schemename_set isdefault_set",
                "op resetcheme", "print calcsize");
        // Both saves report success.
        assertEquals(2, out.stream().filter(l -> l.equals("success tip: 保存成功")).count());
        // saving Second as default took the flag from Fast
        assertTrue(out.stream().anyMatch(l -> l.contains("isdefault=false") && l.contains("name=Fast")));
        assertTrue(out.stream().anyMatch(l -> l.contains("isdefault=true") && l.contains("name=Second")));
        // calcsize 3 and the name Fast come from the scheme loaded by the row click.
        assertTrue(out.contains("calcsize = 3"));
        assertTrue(out.contains("schemename_set = Fast"));
        // After the reset calcsize is 1, neither of the saved values.
        assertTrue(out.contains("calcsize = 1"));
    }

    @Test
    void duplicateNameAndDeleteWithoutSelectionAreRefused() {
        // the seed's Shared belongs to another app; a second Shared of this app is refused
        List<String> out = Scripts.run("open aca_terminalcalwizards", "set schemename_set Shared", "op savescheme",
                "op addscheme", "set schemename_set Shared", "op savescheme", "set schemename_set Mine", "op savescheme",
                "op addscheme", "op deletescheme", "rowclick scheme_entry 0",
                "op deletescheme", "show cad_query_scheme");
        // Exactly one save fails, the Shared entered after addscheme.
        assertEquals(1, out.stream().filter(l -> l.equals("error: 保存方案失败，Shared: “名称” 重复或已被其他用户使用。")).count());
        // deletescheme right after addscheme has no row selected, so it shows a tip and deletes
        // nothing.
        assertTrue(out.contains("tip: 请选择要删除的方案。"));
        assertTrue(out.contains("success tip: 删除成功"));
        assertTrue(out.stream().noneMatch(l -> l.contains("name=Mine")));
    }
}

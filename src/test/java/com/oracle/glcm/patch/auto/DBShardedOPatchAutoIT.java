/*
 * Integration tests of sharded and Data Guard runs of bin/opatchauto. copySample copies the
 * sharded sample and patches into a fresh temporary directory, puts the real folder and user in
 * place of SHARDED_DIR and SHARDED_OWNER in sdb.xml and the wallet, wraps both shard homes' OPatch
 * tools, and keeps the -topology and -wallet arguments in catalog. run appends -oh shard1 and
 * catalog to each call, so the tests target shard1 while the topology decides which homes get
 * patched, and lspatches reads each home's patch list afterwards. One test serves a second host
 * over SSH through RacClusterIT's node.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.RacClusterIT;

/**
 * The sharded database and Data Guard runs of bin/opatchauto on a copy of the sample sharded
 * database (stubs/sharded: its description sdb.xml, the shard homes shard1 and shard2 on this
 * host); the homes' OPatch/opatch and OPatch/opatchauto run this build's bin/opatch and
 * bin/opatchauto.
 */
class DBShardedOPatchAutoIT
{
    @TempDir
    Path tmp;

    /**
     * Set by copySample before each test: the sample's root, the default patch location, and the
     * topology arguments that run appends.
     */
    Path shards;
    String patch;
    String[] catalog;

    @BeforeEach
    void copySample() throws Exception
    {
        shards = tmp.resolve("sharded");
        OPatchAutoIT.copy(Paths.get("stubs/sharded"), shards);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        patch = tmp.resolve("patches/36000003").toString();
        String owner = System.getProperty("user.name");
        for (String file : new String[] {"sdb.xml", "wallet/wallet.txt"})
        {
            Path f = shards.resolve(file);
            // Filling in the placeholders makes the topology and wallet point at this copy and
            // this user.
            Files.writeString(f, Files.readString(f).replace("SHARDED_DIR", shards.toString()).replace("SHARDED_OWNER", owner));
        }
        for (String home : new String[] {"shard1", "shard2"})
        {
            for (String tool : new String[] {"opatch", "opatchauto"})
            {
                Path script = Files.writeString(shards.resolve(home + "/OPatch/" + tool), "#!/usr/bin/env bash\nexec '" + Paths.get("bin/" + tool).toAbsolutePath() + "' \"$@\"\n");
                script.toFile().setExecutable(true);
            }
        }
        // Four elements in a fixed order; aStandbyShardOnAnotherHostIsPatchedOverSsh reads them by
        // index.
        catalog = new String[] {"-topology", shards.resolve("sdb.xml").toString(), "-wallet", shards.resolve("wallet").toString()};
    }

    /**
     * Lays out args, then -oh and shard1's path, then catalog: run("apply", p) gives apply p -oh
     * …/shard1 -topology …/sdb.xml -wallet …/wallet, 2 + 2 + 4 = 8 elements.
     */
    private OPatchAutoIT.Run run(String... args) throws Exception
    {
        String[] all = new String[args.length + catalog.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "-oh";
        all[args.length + 1] = shards.resolve("shard1").toString();
        System.arraycopy(catalog, 0, all, args.length + 2, catalog.length);
        return OPatchAutoIT.opatchauto(null, all);
    }

    @Test
    void sdbAnalyzeApplyAndRollbackByIdPatchEachShardHome() throws Exception
    {
        OPatchAutoIT.Run r = run("apply", patch, "-sdb", "-inplace", "-sid", "sh1", "-analyze");
        assertEquals(0, r.code(), r.out());
        // Analyze only: the plan name must show, but neither home gains the patch.
        assertTrue(r.out().contains("Patch plan : sdb-dg-nonrolling"), r.out());
        assertFalse(lspatches("shard1").contains("36000003;") || lspatches("shard2").contains("36000003;"));

        r = run("apply", patch, "-sdb", "-inplace", "-sid", "sh1");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("The Data Guard configuration dg1 was patched"), r.out());
        assertTrue(lspatches("shard1").contains("36000003;") && lspatches("shard2").contains("36000003;"));

        // the same catalog replicating with GoldenGate: the shard groups are patched (sdb-ogg-nonrolling)
        Path sdb = shards.resolve("sdb.xml");
        // Only the replication value changes; the rollback must then pick the other plan, name the
        // shard group, and clear both homes.
        Files.writeString(sdb, Files.readString(sdb).replace("<replication>DG<", "<replication>OGG<"));
        r = run("rollback", "-id", "36000003", "-sdb", "-inplace", "-sid", "sh1");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch plan : sdb-ogg-nonrolling") && r.out().contains("The shard group shgrp2 was patched"), r.out());
        assertFalse(lspatches("shard1").contains("36000003;") || lspatches("shard2").contains("36000003;"));
    }

    @Test
    void dgPatchesThePrimaryAndItsStandbyAndShardgroupOnlyItsShards() throws Exception
    {
        // one call record for the sqlplus and datapatch of both homes, in the order of the calls
        Path calls = shards.resolve("calls.log");
        for (String home : new String[] {"shard1", "shard2"})
        {
            for (String tool : new String[] {"sqlplus", "datapatch"})
            {
                // The links must exist before the run so that each tool writes through them
                // instead of creating its own file.
                Files.createSymbolicLink(shards.resolve(home + "/" + tool + "_calls.log"), calls);
            }
        }
        OPatchAutoIT.Run r = run("apply", tmp.resolve("patches/36000006").toString(), "-dg", "dg1");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("the standby databases of the Data Guard configuration dg1 were patched"), r.out());
        assertTrue(lspatches("shard1").contains("36000006;") && lspatches("shard2").contains("36000006;"));
        // 36000006 needs the instance down: each shard's database is stopped, started and gets its datapatch, the standby's first
        String log = Files.readString(calls);
        // (?s) lets .* span lines; each datapatch entry must end its line, so ORACLE_SID=sh2
        // cannot match a longer SID.
        assertTrue(log.matches("(?s).*stop_sh2\\.sql.*start_sh2\\.sql.*datapatch -verbose ORACLE_SID=sh2\n.*stop_sh1\\.sql.*start_sh1\\.sql.*datapatch -verbose ORACLE_SID=sh1\n.*"), log);

        // Rollback limited to shgrp2 must take the patch out of shard2 only, leaving shard1
        // patched.
        r = run("rollback", "-id", "36000006", "-shardgroup", "shgrp2");
        assertEquals(0, r.code(), r.out());
        assertTrue(lspatches("shard1").contains("36000006;"));
        assertFalse(lspatches("shard2").contains("36000006;"));
    }

    @Test
    void aStandbyShardOnAnotherHostIsPatchedOverSsh() throws Exception
    {
        // shard2 on node2 (RacClusterIT's second node: this machine under another name, its copy of
        // the shards at the same path), reached as the wallet's account with its password
        Process node = RacClusterIT.startNode(tmp, "0", "node2", "welcome1");
        try
        {
            // node2's files sit under tmp/node2 followed by the absolute path: with tmp /t and
            // shards /t/sharded the remote copy is /t/node2/t/sharded.
            Path remote = Paths.get(tmp.resolve("node2") + shards.toString());
            OPatchAutoIT.copy(shards, remote);
            Files.copy(tmp.resolve("hosts"), Paths.get(tmp.resolve("node2") + tmp.resolve("hosts").toString()));
            // Only node2's shard2 gets opatchauto.sh, which sets ORACLE_HOME to the folder above
            // its own before running this build's tool.
            Path script = Files.writeString(remote.resolve("shard2/OPatch/opatchauto.sh"), "#!/bin/sh\nexport ORACLE_HOME=\"$(cd \"$(dirname \"$0\")/..\" && pwd)\"\nexec '"
                + Paths.get("bin/opatchauto").toAbsolutePath() + "' \"$@\"\n");
            script.toFile().setExecutable(true);
            Path sdb = shards.resolve("sdb.xml");
            // Moves home2 into a new Host element for node2; in the home2 and sh2 entries (?s)
            // lets the match cross lines and the lazy .*? takes the first localhost and host1
            // after the id, changing them to node2 and host2.
            Files.writeString(sdb, Files.readString(sdb).replace("<oracleHomes>home2</oracleHomes>", "</Host><Host id=\"host2\"><name>node2</name><hostName>node2</hostName><oracleHomes>home2</oracleHomes>")
                .replaceAll("(?s)(id=\"(home2|sh2)\">.*?)localhost(.*?)host1<", "$1node2$3host2<"));
            String user = System.getProperty("user.name");
            // APPEND adds node2's account to the local wallet and keeps its earlier entries.
            Files.writeString(shards.resolve("wallet/wallet.txt"), "oracle " + user + ":node2:ssh " + user + " welcome1\n", StandardOpenOption.APPEND);

            // -sdb runs the primary's -dg run here, which patches the standby over SSH; rollback by -dg
            for (String[] args : new String[][] {{"apply", patch, "-sdb", "-inplace", "-sid", "sh1"}, {"rollback", "-id", "36000003", "-dg", "dg1"}})
            {
                // Built here rather than through run, because the child needs JAVA_TOOL_OPTIONS
                // from RacClusterIT.env(tmp) and must start without ORACLE_HOME.
                ProcessBuilder pb = new ProcessBuilder("bin/opatchauto").redirectErrorStream(true);
                pb.command().addAll(List.of(args));
                pb.command().addAll(List.of("-oh", shards.resolve("shard1").toString(), catalog[0], catalog[1], catalog[2], catalog[3]));
                pb.environment().remove("ORACLE_HOME");
                pb.environment().put("JAVA_TOOL_OPTIONS", RacClusterIT.env(tmp));
                Process p = pb.start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(0, p.waitFor(), out);
                // The expected value is args[0].equals("apply"): after apply both the remote
                // shard2 and the local shard1 hold the patch, after rollback neither does.
                assertEquals(args[0].equals("apply"), lspatches(remote.resolve("shard2").toString()).contains("36000003;"), out);
                assertEquals(args[0].equals("apply"), lspatches("shard1").contains("36000003;"));
            }
            assertTrue(Files.readString(remote.resolve("shard2/ZipUnzip_calls.log")).startsWith("ZipUnzip.pl unzip "));
            assertFalse(lspatches("shard2").contains("36000003;"), "this host's copy of shard2 is left alone");
        }
        finally
        {
            // The node process is stopped even when an assertion fails.
            node.destroy();
        }
    }

    @Test
    void unknownShardGroupAndMissingOptionsEndWithTheirMessages() throws Exception
    {
        // Each bad call must exit 42 with its own message.
        OPatchAutoIT.Run r = run("apply", patch, "-shardgroup", "nosuch");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68036: No home or instance was found to patch."), r.out());

        r = run("apply", patch, "-sdb", "-inplace");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72061: The details of the shard catalog are not valid"), r.out());

        // Called without run, so neither -topology nor -wallet is given.
        r = OPatchAutoIT.opatchauto(null, "apply", patch, "-oh", shards.resolve("shard1").toString(), "-dg", "dg1");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72098: No topology file was given for the sharded database."), r.out());
        assertFalse(lspatches("shard1").contains("36000003;"));
    }

    /**
     * Resolves the name against shards; an absolute path, as the remote shard2 passes, is returned
     * unchanged by Path.resolve, so both forms work.
     */
    private String lspatches(String home) throws Exception
    {
        Process p = new ProcessBuilder("bin/opatch", "lspatches", "-oh", shards.resolve(home).toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}

/*
 * STAND-IN: the accounts and connectors of the relay stand-in (stubs/relay), read from its data
 * folder (stubs/relay/data) and kept in memory. Not part of the app.
 */
package com.pelvitec.stub.relay;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RelayData
{
  static final class Account
  {
    final String email;
    final String password;
    final String connector;
    final String name;

    Account(String[] f)
    {
      email = f[0];
      password = f[1];
      connector = f[2];
      name = f.length > 3 ? f[3] : f[0];
    }
  }

  static final class Connector
  {
    final String name;
    final String domain;
    final short type;
    final short providerType;

    Connector(String[] f)
    {
      name = f[0];
      domain = f[1];
      type = Short.parseShort(f[2]);
      providerType = Short.parseShort(f[3]);
    }
  }

  final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  final List<Connector> connectors = new ArrayList<Connector>();

  RelayData(File dir) throws IOException
  {
    for (String[] f : rows(new File(dir, "accounts.txt")))
    {
      Account a = new Account(f);
      accounts.put(a.email.toLowerCase(), a);
    }
    for (String[] f : rows(new File(dir, "connectors.txt")))
    {
      connectors.add(new Connector(f));
    }
  }

  Account account(String email)
  {
    return email == null ? null : accounts.get(email.trim().toLowerCase());
  }

  private static List<String[]> rows(File file) throws IOException
  {
    List<String[]> rows = new ArrayList<String[]>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
    {
      if (line.trim().length() > 0 && !line.startsWith("#"))
      {
        rows.add(line.split("\t"));
      }
    }
    return rows;
  }
}

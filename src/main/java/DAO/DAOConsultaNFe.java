/*
 * Stores summary rows (chave, nome, cnpj, valor, emission date) in a local SQLite base and reads
 * them back filtered by key and date range, beside a t_config table holding a version number and
 * an ultimoNSU string. Every method opens its own connection through ConnectionFactory with the
 * directory given to the constructor, and closes it on the normal path. getVersao creates both
 * tables when absent and inserts the t_config row, so it must run before getUltimoNSU or
 * setUltimoNSU find a row; atualizaVersao calls it first. gravaResumoXML uses getNFeByKey to skip
 * keys already stored. Emission dates are written as epoch milliseconds and shown as dd/MM/yyyy.
 */
package DAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import model.RetornoConsultaDestinatario;

public class DAOConsultaNFe {
	
	/**
	 * Static, so it is shared by every instance; getNFeByKey and getListaNFe assign it on each
	 * call, while the other methods use local connections.
	 */
	static Connection connection;
	/**
	 * Version this code targets: inserted into t_config on first run and written back by
	 * atualizaVersao after its steps.
	 */
	private int versaoAtual = 1 ;
	/**
	 * Directory handed to ConnectionFactory on every connection this class opens.
	 */
	private String local;
	
        
        public DAOConsultaNFe(String local) {
			this.local = local;
	}
        
        /**
         * Returns true when at least one row has the given chave; an SQLException is printed and
         * the method falls through to return false, as if the key were absent.
         */
        public boolean getNFeByKey(String key){
            
             ResultSet rs = null;
             Statement stmt = null;
            try {
                
                connection = new ConnectionFactory().getConnection(local);
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?;");
                // String.valueOf turns a null key into the text "null", so a null key searches for
                // that text instead of throwing.
                ps.setString(1, String.valueOf(key));
                stmt = ps;
                rs = ps.executeQuery();
                
                // On a match it closes and returns here, so the cleanup below runs only when
                // nothing matched or the query failed.
                if(rs.next()){
                    stmt.close();
                    connection.close();
                    return true;

                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
             try {  
                if(stmt != null){
                    stmt.close();
                }
                connection.close();
            }
                catch (SQLException e) {
                    e.printStackTrace();
            }
             
            return false;
        
        }
        
	/**
	 * Chooses one of eight queries from whether key is empty and which of data and dataFim are
	 * null; the eight conditions exclude each other, so exactly one branch runs. A null key throws
	 * at the first isEmpty call, before any connection is opened.
	 */
	public List<RetornoConsultaDestinatario> getListaNFe(String key, Date data, Date dataFim) {
		
		List<RetornoConsultaDestinatario> listaNFe = new ArrayList<>();

		ResultSet rs = null;
		Statement stmt = null;

		// Both bounds use getTime(), the epoch-millisecond form gravaResumoXML inserts, and
		// BETWEEN includes both ends.
		if(!key.isEmpty() && (data != null &&  dataFim != null)){
			connection = new ConnectionFactory().getConnection(local);
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=? and dt_emissao between '" + data.getTime() + "' and '" + dataFim.getTime() + "';");
			ps.setString(1, key);
			stmt = ps;
			rs = ps.executeQuery();
			} catch (SQLException e) {
			e.printStackTrace();
			}
		}

		// Only a start date: rows emitted at or after it.
		if(!key.isEmpty() && (data != null && dataFim == null)){
			connection = new ConnectionFactory().getConnection(local);

		try {
			PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=? and dt_emissao >= '" + data.getTime() + "';");
			ps.setString(1, key);
			stmt = ps;
			rs = ps.executeQuery();
			} catch (SQLException e) {
			e.printStackTrace();
			}
		}
		// Only an end date: rows emitted at or before it.
		if(!key.isEmpty() && (data == null && dataFim != null)){
			connection = new ConnectionFactory().getConnection(local);

                        try {
                                PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=? and dt_emissao <= '" + dataFim.getTime() + "';");
                                ps.setString(1, key);
                                stmt = ps;
				rs = ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Key with no dates matches the same rows getNFeByKey tests for, but returns them.
		if(!key.isEmpty() && (data == null && dataFim == null)){
			connection = new ConnectionFactory().getConnection(local);

			try {
				PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?;");
				ps.setString(1, key);
				stmt = ps;
				rs = ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}      
		// An empty key drops the chave filter; with no parameter to bind, these branches use a
		// plain Statement.
		if(key.isEmpty() && (data != null && dataFim != null)){
			 try {
                connection = new ConnectionFactory().getConnection(local);
			    stmt = connection.createStatement();
				rs = stmt.executeQuery("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao between '" + data.getTime() + "' and '" + dataFim.getTime() + "';");
			} catch (SQLException e) {

				e.printStackTrace();
			}

		}
		if(key.isEmpty() && (data != null && dataFim == null)){
			 try {
                connection = new ConnectionFactory().getConnection(local);
			    stmt = connection.createStatement();
				rs = stmt.executeQuery("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao >= '" + data.getTime() + "';");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if(key.isEmpty() && (data == null && dataFim != null)){
			 try {
                connection = new ConnectionFactory().getConnection(local);

			    stmt = connection.createStatement();
				rs = stmt.executeQuery("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao <= '" + dataFim.getTime() + "';");
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}

		// Empty key and no dates lists the whole table.
		if(key.isEmpty() && (data == null && dataFim == null)){
			try {
                connection = new ConnectionFactory().getConnection(local);

				stmt = connection.createStatement();
				rs = stmt.executeQuery("SELECT * FROM t_consulta_nfe_destinatario;");
				} 
			catch (SQLException e) {
				e.printStackTrace();
			}
		}

		try {
			// rs stays null if the query branch failed, and the list is then empty.
			while(rs != null && rs.next()) {

				RetornoConsultaDestinatario consulta = new RetornoConsultaDestinatario();
				consulta.setChave(rs.getString("chave"));
				consulta.setCNPJ(rs.getString("cnpj"));
				consulta.setNome(rs.getString("nome"));
				Date dt_emissao = rs.getDate("dt_emissao");
				// Same dd/MM/yyyy pattern gravaResumoXML parses, so a listed row can be passed
				// back to it.
				Format formatter = new SimpleDateFormat("dd/MM/yyyy");
				String dataEmissão = formatter.format(dt_emissao);
				consulta.setDataEmissao(dataEmissão);
				consulta.setValor(rs.getString("valor"));
				listaNFe.add(consulta);
				}
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}

		// Closes the statement of the branch that ran and the connection that branch stored in the
		// static field.
		try {  
			if(stmt != null){
				stmt.close();
			}
			connection.close();
		}
			catch (SQLException e) {
				
				e.printStackTrace();
		}

		
		return listaNFe;
	}
        
        
        
	
	/**
	 * Creates the tables if needed, then returns the stored version; when t_config is empty it
	 * inserts versaoAtual with the initial ultimoNSU and returns versaoAtual. An SQLException
	 * shows a dialog and leaves the result at 0.
	 */
	public int getVersao() {
		
            CriaTabelas();
			
             int versao = 0;
		try {
			ResultSet rs = null;
                        Statement  stmt = null;
                        
                        Connection connection = new ConnectionFactory().getConnection(local);
                        stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT COUNT(versao) FROM t_config;");
			
			// COUNT(versao) is 0 only while t_config has no row, which is the first run.
			if(rs.getInt(1) == 0) {
				stmt.executeUpdate("INSERT INTO t_config(versao, ultimoNSU) VALUES( " + versaoAtual +", \"000000000000000\");");
				versao = versaoAtual;
			}
			else {
                                        
                                        // Column 1 of t_config is versao, following the column
                                        // order in CriaTabelas.
                                        rs = stmt.executeQuery("SELECT * FROM t_config;");
					versao = rs.getInt(1);
			}
                        
         
                        stmt.close();
                        connection.close();
		}
		catch(SQLException eSql) {
			JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
			eSql.printStackTrace();
		}
		
		
		return versao;
	}
        
        /**
         * Reads column 2, ultimoNSU, of t_config; SQL errors propagate to the caller instead of
         * showing a dialog as getVersao does.
         */
        public String getUltimoNSU() throws SQLException {
            
            ResultSet rs = null;
            Statement  stmt = null;
            
            Connection connection = new ConnectionFactory().getConnection(local);
            stmt = connection.createStatement();
            rs = stmt.executeQuery("SELECT * FROM t_config;");
            String ultimoNSU = rs.getString(2);
            stmt.close();
            connection.close();

            return ultimoNSU;

        }
	
	/**
	 * Both statements use IF NOT EXISTS, so the calls on every getVersao leave existing tables and
	 * data untouched.
	 */
	private void CriaTabelas() {
		
		try {
                        
                        Connection connection = new ConnectionFactory().getConnection(local);
			
                        Statement stmt_ = null;
                        stmt_ = connection.createStatement();
			
			// dt_emissao receives the epoch-millisecond number that gravaResumoXML writes.
			String sql = "CREATE TABLE IF NOT EXISTS t_consulta_nfe_destinatario( ID INTEGER PRIMARY KEY AUTOINCREMENT , chave VARCHAR(50) NOT NULL, nome VARCHAR(250) NOT NULL, cnpj VARCHAR(20) NOT NULL, valor VARCHAR(50) NOT NULL, dt_emissao datetime NOT NULL);";
			stmt_.executeUpdate(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS t_config(versao NUMERIC NOT NULL,ultimoNSU VARCHAR(15) NOT NULL);";
			stmt_.executeUpdate(sql);
			
                        stmt_.close();
                        connection.close();

		}
		
		catch(SQLException e) {
			JOptionPane.showMessageDialog(null, "Erro ao criar base de dados!");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Overwrites versao in every t_config row; the parameter shadows the field of the same name.
	 */
	public void setVersao(int versaoAtual) {
		
		try {
                        
                        Statement  stmt = null;
                        Connection connection = new ConnectionFactory().getConnection(local);
                        
                        stmt = connection.createStatement();
			stmt.executeUpdate ("UPDATE t_config SET versao = " + versaoAtual + ";");
			
                        stmt.close();
                        connection.close();
		}
		catch(SQLException eSql) {
			JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
			eSql.printStackTrace();
		}
		
	}
        
        /**
         * Updates ultimoNSU in every t_config row through a bound parameter; SQL errors propagate
         * to the caller.
         */
        public void setUltimoNSU(String nsu) throws SQLException {
            
            PreparedStatement  stmt = null;
            Connection connection = new ConnectionFactory().getConnection(local);

            stmt = connection.prepareStatement("UPDATE t_config SET ultimoNSU = ?;");
            stmt.setString(1, String.valueOf(nsu));
            stmt.executeUpdate ();

           stmt.close();
           connection.close();
}
	
	
	/**
	 * Inserts each summary whose chave is not yet stored, using one new connection per insert. A
	 * chave repeated later in the same list is caught by getNFeByKey, because each insert is
	 * executed before the next lookup.
	 */
	public void gravaResumoXML(List<RetornoConsultaDestinatario> listaConsulta) throws ParseException, SQLException {
	
                boolean existe = false;
		
		for(RetornoConsultaDestinatario consulta : listaConsulta) {
                        existe = getNFeByKey(consulta.getChave());

                        if(!existe){
                            Connection connect = new ConnectionFactory().getConnection(local);

                                    DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
                                    // A date not in dd/MM/yyyy throws ParseException, ending the
                                    // loop with earlier items already saved.
                                    Date date = formater.parse(consulta.getDataEmissao());

                                    // The date goes in as epoch milliseconds from getTime(), the
                                    // value the range queries in getListaNFe compare against.
                                    String sql = "insert into t_consulta_nfe_destinatario(chave, nome, cnpj, valor, dt_emissao) values(?, ?, ?, ?, " + date.getTime() + ")";
                                    PreparedStatement stmt = connect.prepareStatement(sql);
                                    stmt.setString(1, String.valueOf(consulta.getChave()));
                                    stmt.setString(2, String.valueOf(consulta.getNome()));
                                    stmt.setString(3, String.valueOf(consulta.getCNPJ()));
                                    stmt.setString(4, String.valueOf(consulta.getValor()));

                                    stmt.executeUpdate();
                                    stmt.close();
                                    connect.close();
                        }
		}


		
	}
	
	
	/**
	 * Reads the stored version through getVersao, returns when it equals versaoAtual, otherwise
	 * runs the steps for that starting version and then records versaoAtual.
	 */
	public void atualizaVersao() {
		
		int atualizarApartir = getVersao();
		
		if(versaoAtual == atualizarApartir) {
			return;
		}
		
		
		try {
                    
                        Statement  stmt = null;
                        Connection connection = new ConnectionFactory().getConnection(local);

			stmt = connection.createStatement();
			
			switch(atualizarApartir) {

			// A stored version of 0 adds the ultimoNSU column and fills it with the initial value.
			case 0:
				
				String sql = "ALTER TABLE t_config ADD ultimoNSU VARCHAR(15);";
				stmt.executeUpdate(sql);
                                
				sql = "UPDATE t_config SET ultimoNSU = \"000000000000000\";";
				stmt.executeUpdate(sql);
				break;
			default:	
				break;
			}

                        stmt.close();
                        connection.close();
		}
	catch(SQLException e) {
			JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
			e.printStackTrace();
		}
		// Reached after the try whether or not the steps succeeded, so versaoAtual is written
		// either way.
		setVersao(versaoAtual);
		
	}
	
}
